/*
 * Reads a launch configuration JSON named by the first program argument, then opens a small JavaFX
 * window where the user picks a recorded test file and saves its elements to a server. main stores
 * the configuration in static fields before launch, and those fields supply the page URL, ids,
 * browser and endpoint that openFile copies into each page. The Save Elements button runs openFile
 * on a new thread. openFile parses the file with Gson into Datasets, turns each test's commands
 * into PageElements, and posts one PageDetails per named test through doSaveElementsToServer.
 * Results and errors reach the labels only through Platform.runLater.
 */
package com.beltazo.qf;

import com.dto.PageDetails;
import com.dto.PageElements;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.seleniuem.dto.Command;
import com.seleniuem.dto.Datasets;
import com.seleniuem.dto.Test;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Application {

	/**
	 * These fields are static so the values main reads carry over to the instance that launch
	 * creates, since JavaFX builds its own Main object.
	 */
	private static String url;
	private static int diffId;
	private static String webPageName;
	private static String webPageDesc;
	private static String elementsUrl;
	private static String browserName;
	private static int moduleId;
	private static int userId;
	/**
	 * Joins a locator strategy prefix to its locator, as in css_xpath=FIELD_VALUE=#q, and openFile
	 * later splits on it to recover both halves.
	 */
	private String seperatorVal = "=FIELD_VALUE=";
	TabPane root;
	private Label errorTextField;
	private Button saveElements;
	private Label resultField;
	/**
	 * Set by the chooser on the FX thread and read by the save handler; while it is null, Save
	 * Elements does nothing.
	 */
	private File file;

	public void start(final Stage stage) {

		stage.setTitle("File Chooser Sample");
		final FileChooser fileChooser = new FileChooser();
		final VBox vBox = new VBox();
		vBox.setAlignment(Pos.CENTER);

		final Button openButton = new Button("Choose Side file...");
		
		errorTextField = new Label();
		textColor(errorTextField);

		resultField = new Label();

		final TextField textField = new TextField();
		textField.setFont(new Font("proximaNovaSemiBold", 14));

		textField.setPromptText("Enter Page Name");
		textField.setMinWidth(100);
		textField.setMaxWidth(250);

		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);

		saveElements = new Button("Save Elements");
		textColor(saveElements);
		HBox.setMargin(saveElements, new Insets(5, 5, 5, 5));

		saveElements.setMaxHeight(60);

		vBox.getChildren().addAll(errorTextField, resultField);

		hBox.getChildren().addAll(openButton, saveElements);
		HBox.setMargin(openButton, new Insets(0, 0, 0, 5));

		saveElements.setFocusTraversable(false);

		textField.setFocusTraversable(false);
		openButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				// Runs on every click, so the dialog reopens in the home directory each time.
				configureFileChooser(fileChooser);
				file = fileChooser.showOpenDialog(stage);
				if (file != null) {
					resultField.setText(file.getAbsolutePath());
				}
			}
		});

		saveElements.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (file != null) {
					// The save runs off the JavaFX application thread, so a slow server does not
					// freeze the window.
					new Thread(new Runnable() {
						@Override
						public void run() {
							openFile(file);
						}
					}).start();
				}
			}
		});

		Pane rootGroup = new VBox(12);

		rootGroup.getChildren().addAll( hBox, vBox);
		rootGroup.setPadding(new Insets(12, 12, 12, 12));

		Scene scene = new Scene(rootGroup, 300, 250, Color.WHITE);
		stage.setScene(scene);
		stage.show();
	}

	/**
	 * data[0] must name the configuration file; with no argument this throws
	 * ArrayIndexOutOfBoundsException before any window opens.
	 */
	public static void main(String[] data) throws JSONException, Exception {
		// Lets HttpURLConnection send request headers that the JDK otherwise restricts.
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
		InputStream is = new FileInputStream(data[0]);
		BufferedReader buf = new BufferedReader(new InputStreamReader(is));

		String line = buf.readLine();
		StringBuilder sb = new StringBuilder();

		while (line != null) {
			sb.append(line).append("\n");
			line = buf.readLine();
		}
		buf.close();

		String fileAsString = sb.toString();
		System.out.println("Contents : " + fileAsString);

		// HTML entities are unescaped before parsing, so a value written as &quot; reaches the
		// JSON parser as a real quote.
		String finalData = StringEscapeUtils.unescapeHtml(fileAsString);

		JSONObject jsonObj = new JSONObject(finalData);

		// getString and getInt throw JSONException when the key is absent, so these five keys are
		// required; the opt calls give 0 or "" instead.
		url = jsonObj.getString("web_page_url");
		diffId = jsonObj.optInt("diff_page_id");
		webPageName = jsonObj.optString("web_page_name");
		webPageDesc = jsonObj.optString("web_page_description");
		elementsUrl = jsonObj.getString("save_web_page_and_elements_url");
		browserName = jsonObj.getString("browser_name");
		moduleId = jsonObj.getInt("module_id");
		userId = jsonObj.getInt("user_id");

		// launch does not return until the application exits, and every static field is already
		// set before start runs.
		launch(data);
	}

	private static void configureFileChooser(final FileChooser fileChooser) {
		fileChooser.setTitle("View Pictures");
		fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
	}
	
	/**
	 * Runs on a background thread, so every label change is posted with Platform.runLater.
	 */
	private void openFile(File file) {


		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				resultField.setText("");
			}
		});

		String json = "";
		// A read failure shows its message in red and returns before anything is parsed or posted.
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {

			String line = "";
			while ((line = br.readLine()) != null) {
				json = json + line + "\n";
			}

		} catch (final Exception e) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					textColor(errorTextField);
					errorTextField.setText(e.getLocalizedMessage());
				}
			});
			return;
		}

		System.out.println(json);
		Gson gson = new Gson();
		Datasets data = gson.fromJson(json, Datasets.class);

		System.err.println(data.getUrl());

		String name = "";
		String fieldType = "";
		// tagName and fieldType are declared outside both loops, so a command whose targets set no
		// tag keeps the tag of an earlier command, even one from an earlier test.
		String tagName = "";
		ArrayList<String> xpathArrayList = new ArrayList<String>();
		String pageName = "";
		String testResult = file.getAbsolutePath() + "\n";
		for (int i = 0; i < data.getTests().size(); i++) {
			Test test = data.getTests().get(i);
			pageName = test.getName();
			ArrayList<PageElements> pageElementsList = new ArrayList<PageElements>();
			// Frame state is reset per test and carries across that test's commands: selectFrame
			// with index=2 sets frameIndex to 2 for each later element until a selectFrame naming
			// parent clears it.
			boolean isIframe = false;
			int frameIndex = -1;

			for (int j = 0; j < test.getCommands().size(); j++) {
				
					PageElements pageElements = new PageElements();
					name ="";
				
					Command command = test.getCommands().get(j);
					xpathArrayList = new ArrayList<String>();

					for (int k = 0; k < command.getTargets().size(); k++) {
						
						// A selectFrame target naming neither index nor parent falls through to
						// the locator parsing below, which can change fieldType and tagName,
						// though the check after this loop still keeps selectFrame from producing
						// an element.
						if(command.getCommand().equalsIgnoreCase("selectFrame")){
							isIframe = true;
							String val = command.getTargets().get(k).get(0);
							
							if(val.contains("index")){
								frameIndex =Integer.parseInt(val.replace("index=", ""));
								continue;
							}else if(val.contains("parent")){
								isIframe = false;
								frameIndex = -1;
								continue;
							}
							
						}
						
						
						String xpathKey = command.getTargets().get(k).get(0);
						String xpathValue = command.getTargets().get(k).get(1);
						
						
						
						// Field type comes from the command alone; only type sets tagName here,
						// and the locator checks below may replace it.
						if(command.getCommand().equalsIgnoreCase("type")){
							
							fieldType = "inputtext";
							tagName = "input";
							
							
						}else if(command.getCommand().equalsIgnoreCase("click")){
						 fieldType = "button";
						}else if(command.getCommand().equalsIgnoreCase("select")){
							fieldType = "select";
						}else{
							fieldType = "button";
						}
						
						if (xpathValue.contains("css")) {
							xpathArrayList.add("css_xpath" + seperatorVal+ xpathKey.replace("css=", ""));
							pageElements.setPrefered_field("css_xpath");
						} else if (xpathValue.contains("name")) {
							name = convertToFieldName(xpathKey.replace("name=", ""));
							xpathArrayList.add("xpath_name" + seperatorVal+ "//*[@name='"+xpathKey.replace("name=", "")+"']");
							pageElements.setPrefered_field("xpath_name");
						}else if (xpathValue.contains("xpath:")) {
							xpathArrayList.add(xpathValue + seperatorVal + xpathKey.replace("xpath=", ""));
							pageElements.setPrefered_field(xpathValue);
						}
						// The tag name is taken from the same target, so with several targets the
						// last matching one wins. Example: xpath=//input[@id='q'] splits at the
						// first [ into xpath=//input, giving input.
						if (xpathValue.contains("xpath:attributes")){
							
							String[] split = xpathKey.split("\\[");
							tagName = split[0].replace("xpath=//", "");
							System.out.println(tagName);
							
						}else if (xpathValue.contains("Relative")) {

							// The last path step is kept whole, so a predicate such as input[2]
							// stays in the tag name.
							String[] split = xpathKey.split("/");
							tagName = split[split.length - 1];
							System.out.println("Relative" + tagName);
							
						} else if (xpathValue.contains("position")) {

							String[] split = xpathKey.split("/");
							tagName = split[split.length - 1];
							System.out.println("position" + tagName);
							
						} else if (xpathValue.contains("innerText")) {

							// The text between the first pair of single quotes becomes the field
							// name: xpath=//a[contains(text(),'Sign in')] gives tag a and name
							// signin.
							tagName = xpathKey.split("\\[")[0].replace("xpath=//","");
							name = convertToFieldName(xpathKey.split("\\'")[1]);
							System.out.println("innertext" + tagName);
							System.out.println("frliedname" + tagName);
						}
						
						
					}

				
					// Falls back to the command's raw target when no name or innerText locator
					// supplied a name.
					if(name==null || name.isEmpty()){
						name =  command.getTarget();
					}

					// selectFrame commands and commands with no target of a css, name or xpath strategy
					// never produce an element.
					if (xpathArrayList.size() > 0 && !command.getCommand().equalsIgnoreCase("selectFrame")) {
						
						pageElements.setName(name.trim());
						pageElements.setInput_type(fieldType.trim());
						pageElements.setChild_id(name.trim());
						
						// For a select, a following command whose value holds label= becomes a
						// single option. Then j += 2, together with the loop's j++, skips the next
						// two commands. Any exception here, such as having no following command,
						// is swallowed and leaves the child text unset.
						if(tagName.equals("select")) {
							try {
								Command cmd = test.getCommands().get(j+1);
								if(cmd.getValue().contains("label=")){	
									String value = test.getCommands().get(j+1).getValue();
									pageElements.setChild_text("<option value=\"\">"+value.replace("label=", "")+"</option>");
									j += 2;
								} 
								
							} catch (Exception e) {
								
							}
						}else {
							pageElements.setChild_text(name.trim());
						}
						
						pageElements.setTag_name(tagName.trim());

						String list = "";

						// Every locator is followed by XPATH_SEPARATOR, including the last, so
						// locators a and b give aXPATH_SEPARATORbXPATH_SEPARATOR.
						for (int k = 0; k < xpathArrayList.size(); k++) {
							list += xpathArrayList.get(k)+"XPATH_SEPARATOR";
						}
						// The first collected locator is the preferred one.
						pageElements.setChildRelativeXpathId(xpathArrayList.get(0));
						
						pageElements.setAll_xpaths(list);
						// Splitting css_xpath=FIELD_VALUE=#q gives css_xpath and #q, and the
						// preferred field set in the target loop is replaced by the first
						// locator's strategy.
						String[] xData = xpathArrayList.get(0).split(seperatorVal);
						if (isIframe) {
							pageElements.setIs_iframe(true);
							pageElements.setIframe_position(frameIndex);
						} else {
							pageElements.setIs_iframe(false);
						}
						pageElements.setPrefered_field(xData[0]);
						
						pageElements.setSelected_xpath(xData[1].trim());
						
						pageElementsList.add(pageElements);
					}
				
			}

			// Tests with a blank name still have their elements built but are never posted or
			// listed in the result.
			if (pageName.trim().length() > 0) {
				try {
					PageDetails details = new PageDetails();
					details.setElements_list(pageElementsList);
					details.setWeb_page_name(pageName);
					details.setWeb_page_url(url);
					details.setModule_id(moduleId);
					details.setDiff_page_id(diffId);
					details.setBrowser_name(browserName);
					details.setWeb_page_description((webPageDesc == null ? "" : webPageDesc));
					details.setUser_id(userId);
					try {
						// HTML escaping is off so quotes and the option markup in the child text
						// reach the server as written.
						Gson gsonObj = new GsonBuilder().disableHtmlEscaping().create();
						String pageJson = gsonObj.toJson(details);
						System.out.println(pageJson);
						boolean isPosted = doSaveElementsToServer(pageJson);
						if (isPosted) {
							testResult += "\n" + pageName + ": Saved";
						} else {
							testResult += "\n" + pageName + ": Not Saved";
						}
						System.err.println(isPosted);
					} catch (Exception e) {
						e.printStackTrace();

					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}

			}
		}
		
		// The text starts with the file path and gains one Saved or Not Saved line per posted
		// test.
		final String result = testResult;
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				resultField.setText(result);
			}
		});
	}

	/**
	 * Returns true when the server answers with JSON that has no status key or a status of
	 * SUCCESS, ignoring case. Any other status shows the server's message and returns false. Any
	 * exception, including a non-JSON body or an error code that makes getInputStream throw, shows
	 * its message and returns false.
	 */
	private boolean doSaveElementsToServer(String json) throws Exception {

		try {
			URL obj = new URL(elementsUrl);
			System.out.println(elementsUrl);

			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			// 400000 ms allows 400 seconds to connect, and no read timeout is set.
			con.setConnectTimeout(400000);
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			byte[] body = json.getBytes("UTF-8");
			wr.write(body, 0, body.length);
			wr.flush();
			wr.close();

			int responseCode = con.getResponseCode();
			System.out.println("Response Code : " + responseCode);

			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}

			in.close();
			System.out.println(response.toString());

			final JSONObject jsonObject = new JSONObject(response.toString());

			if (jsonObject.has("status")) {
				if (!jsonObject.getString("status").equalsIgnoreCase("SUCCESS")) {

					Platform.runLater(new Runnable() {

						@Override
						public void run() {
							if (errorTextField != null) {
								textColor(errorTextField);
								errorTextField.setText(jsonObject.optString("message"));
							}
						}
					});

					return false;
				}
			}

		} catch (final Exception e) {

			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					if (errorTextField != null) {
						textColor(errorTextField);
						errorTextField.setText(e.getLocalizedMessage());
					}
				}
			});

			return false;
		}
		return true;
	}

	/**
	 * Lowercases the first character and strips everything that is not a letter or digit, so First
	 * Name becomes firstName; an empty string throws at charAt(0).
	 */
	private String convertToFieldName(String str) {
		StringBuffer sb = new StringBuffer();
		sb.append(Character.toLowerCase(str.charAt(0))).append(str.substring(1));
		return sb.toString().replaceAll(" ", "").replaceAll("[^a-zA-Z0-9]", "").trim();
	}
	/**
	 * Styles a label as bold red error text and skips a null label.
	 */
	public void textColor(Label errorTextField) {
		if (errorTextField != null) {
			errorTextField.setFont(Font.font("Verdana", FontWeight.BOLD, 13));
			errorTextField.setStyle("-fx-text-fill: red; -fx-base: #ffffff;");
		}
	}
	
	/**
	 * Styles a button with bold white text on a teal base; unlike the label overload, it has no
	 * null check.
	 */
	public void textColor(Button btn) {
		btn.setFont(Font.font("Verdana", FontWeight.BOLD, 13));
		btn.setStyle("-fx-text-fill: white; -fx-base: #00bebf;");
	}

}
