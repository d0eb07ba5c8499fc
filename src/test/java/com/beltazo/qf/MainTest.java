/*
 * Runs the Main window end to end against a local HTTP server that records each posted body and
 * replies with answer, after waiting on hold. launchWindow points the settings' save URL at that
 * server, starts Main.main on a daemon thread and polls until the window shows. Each test builds a
 * fresh window with save, sets its private file by reflection, fires Save Elements, then checks
 * posts and labels. The answer, hold and posted fields are shared across tests.
 */
package com.beltazo.qf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class MainTest {

	/**
	 * Added to on the server's thread, read on the test thread.
	 */
	private static final List<String> posted = new CopyOnWriteArrayList<String>();
	/**
	 * Read for every reply, so set it before a save posts.
	 */
	private static volatile String answer;
	/**
	 * At zero, await returns at once; a latch of one holds the reply until it is counted down.
	 */
	private static volatile CountDownLatch hold = new CountDownLatch(0);
	private static String settings;

	@BeforeClass
	public static void launchWindow() throws Exception {
		// Port 0 binds a free port, read back below for the save URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				posted.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				// An interrupt is ignored and the reply still goes out.
				hold.await();
			} catch (InterruptedException e) {
			}
			byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		// The save test expects the &amp; entity posted decoded, as "Sign & in".
		settings = "\"web_page_url\": \"https://example.com/login\", \"browser_name\": \"chrome\", "
				+ "\"module_id\": 3, \"diff_page_id\": 5, \"user_id\": 7, \"web_page_description\": \"Sign &amp; in\", "
				+ "\"save_web_page_and_elements_url\": \"http://localhost:" + server.getAddress().getPort() + "/save\"";
		String file = write("settings.json", "{" + settings + "}");
		Thread launcher = new Thread(() -> {
			try {
				Main.main(new String[] { file });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon, so it cannot keep the JVM alive if Main.main never returns.
		launcher.setDaemon(true);
		launcher.start();
		// Up to 300 tries 100 ms apart, about 30 seconds; on timeout it ends quietly and
		// startOpensTheWindow fails.
		for (int i = 0; i < 300; i++) {
			// Platform.runLater throws IllegalStateException until the JavaFX toolkit starts.
			try {
				if (!onFx(() -> launchedButtons()).isEmpty()) {
					break;
				}
			} catch (IllegalStateException toolkitNotStarted) {
			}
			Thread.sleep(100);
		}
	}

	/** The texts of the buttons of the first window that shows, the launched one, or "" before it shows. */
	private static String launchedButtons() {
		String texts = "";
		for (Window window : Window.getWindows()) {
			// The first showing window with this title wins; texts come out as "Choose Side
			// file...;Save Elements;". Must run on the FX thread.
			if (window.isShowing() && ((Stage) window).getTitle().equals("File Chooser Sample")) {
				for (Node button : window.getScene().getRoot().lookupAll(".button")) {
					texts += ((Button) button).getText() + ";";
				}
				return texts;
			}
		}
		return texts;
	}

	private static <T> T onFx(Callable<T> call) throws Exception {
		// Waits up to 30 seconds; errors from the call arrive wrapped in ExecutionException.
		FutureTask<T> task = new FutureTask<T>(call);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	private static String write(String name, String text) throws Exception {
		// The name is the suffix, so side files end in ".side", as the saved result shows.
		File file = File.createTempFile("test", name);
		file.deleteOnExit();
		Files.writeString(file.toPath(), text);
		return file.getAbsolutePath();
	}

	private static Field field(String name) throws Exception {
		// The name must match a private field of Main exactly, or NoSuchFieldException is thrown.
		Field field = Main.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Opens a window as launch does, sets the file as the chooser would, and fires "Save Elements". */
	private static Main save(String side) throws Exception {
		// Cleared so that posts counted afterwards come from this save only.
		posted.clear();
		// Stages must be built on the FX thread.
		Main main = onFx(() -> {
			Main window = new Main();
			window.start(new Stage());
			return window;
		});
		if (side != null) {
			field("file").set(main, new File(write(".side", side)));
		}
		onFx(() -> {
			((Button) field("saveElements").get(main)).fire();
			return null;
		});
		return main;
	}

	/** The listed result, once the save run in the background has set it. */
	private static String result(Main main) throws Exception {
		// Returns the text after about 30 seconds even if it is still empty.
		for (int i = 0; i < 300 && text(main, "resultField").isEmpty(); i++) {
			Thread.sleep(100);
		}
		return text(main, "resultField");
	}

	private static String text(Main main, String label) throws Exception {
		return onFx(() -> ((Label) field(label).get(main)).getText());
	}

	private static void assertJson(String expected, String actual) {
		// Map comparison ignores key order and spacing.
		assertEquals(new JSONObject(expected).toMap(), new JSONObject(actual).toMap());
	}

	@Test
	public void startOpensTheWindow() throws Exception {
		assertEquals("Choose Side file...;Save Elements;", onFx(() -> launchedButtons()));
	}

	@Test
	public void saveDoesNothingBeforeAFileIsChosen() throws Exception {
		answer = "{\"status\": \"SUCCESS\"}";
		Main main = save(null);
		assertTrue(posted.isEmpty());
		assertEquals("", text(main, "resultField"));
	}

	@Test
	public void eachTestIsSavedAsAPageOfItsOwnElements() throws Exception {
		answer = "{\"status\": \"SUCCESS\", \"message\": \"ok\"}";
		Main main = save("""
				{"url": "https://example.com", "tests": [
				{"name": "Login", "commands": [
				 {"command": "open", "target": "/", "targets": [], "value": ""},
				 {"command": "type", "target": "id=user", "targets": [["id=user", "id"], ["name=user", "name"], ["css=#user", "css:finder"]], "value": "bob"},
				 {"command": "click", "target": "linkText=Help", "targets": [["linkText=Help", "linkText"]], "value": ""},
				 {"command": "click", "target": "id=in", "targets": [["xpath=//a[@id='in']", "xpath:attributes"],
				  ["xpath=//a[contains(text(),'Sign In')]", "xpath:innerText"]], "value": ""}]},
				{"name": "Search", "commands": [
				 {"command": "selectFrame", "target": "index=1", "targets": [["index=1"]], "value": ""},
				 {"command": "click", "target": "id=go", "targets": [["css=#go", "css:finder"], ["xpath=//button", "xpath:attributes"]], "value": ""},
				 {"command": "selectFrame", "target": "relative=parent", "targets": [["relative=parent"]], "value": ""},
				 {"command": "click", "target": "id=kind", "targets": [["xpath=//select[@id='kind']", "xpath:attributes"]], "value": ""},
				 {"command": "select", "target": "id=kind", "targets": [["css=#kind", "css:finder"]], "value": "label=Books"},
				 {"command": "click", "target": "css=option", "targets": [["css=option", "css:finder"]], "value": ""}]}]}
				""");
		// After the side file's name come a blank line and one "name: Saved" line per test, in
		// file order.
		assertTrue(result(main).endsWith(".side\n\nLogin: Saved\nSearch: Saved"));
		String page = "\"web_page_url\": \"https://example.com/login\", \"browser_name\": \"chrome\", \"module_id\": 3, "
				+ "\"diff_page_id\": 5, \"user_id\": 7, \"web_page_description\": \"Sign & in\", ";
		assertEquals(2, posted.size());
		assertJson("{" + page + "\"web_page_name\": \"Login\", \"elements_list\": [{\"prefered_field\": \"xpath_name\", "
				+ "\"name\": \"user\", \"input_type\": \"inputtext\", \"child_id\": \"user\", \"child_text\": \"user\", "
				+ "\"tag_name\": \"input\", \"childRelativeXpathId\": \"xpath_name=FIELD_VALUE=//*[@name='user']\", "
				+ "\"all_xpaths\": \"xpath_name=FIELD_VALUE=//*[@name='user']XPATH_SEPARATORcss_xpath=FIELD_VALUE=#userXPATH_SEPARATOR\", "
				+ "\"selected_xpath\": \"//*[@name='user']\", "
				+ "\"is_iframe\": false, \"iframe_position\": 0}, {\"prefered_field\": \"xpath:attributes\", "
				+ "\"name\": \"signIn\", \"input_type\": \"button\", \"child_id\": \"signIn\", \"child_text\": \"signIn\", "
				+ "\"tag_name\": \"a\", \"childRelativeXpathId\": \"xpath:attributes=FIELD_VALUE=//a[@id='in']\", "
				+ "\"all_xpaths\": \"xpath:attributes=FIELD_VALUE=//a[@id='in']XPATH_SEPARATOR"
				+ "xpath:innerText=FIELD_VALUE=//a[contains(text(),'Sign In')]XPATH_SEPARATOR\", "
				+ "\"selected_xpath\": \"//a[@id='in']\", \"is_iframe\": false, \"iframe_position\": 0}]}", posted.get(0));
		// After selectFrame index=1 the next element has iframe position 1, and relative=parent
		// resets this to false and 0. The click and select on id=kind give one element whose
		// child_text is an option tag for Books; the css=option click gives none.
		assertJson("{" + page + "\"web_page_name\": \"Search\", \"elements_list\": [{\"prefered_field\": \"css_xpath\", "
				+ "\"name\": \"id=go\", \"input_type\": \"button\", \"child_id\": \"id=go\", \"child_text\": \"id=go\", "
				+ "\"tag_name\": \"button\", \"childRelativeXpathId\": \"css_xpath=FIELD_VALUE=#go\", \"selected_xpath\": \"#go\", "
				+ "\"all_xpaths\": \"css_xpath=FIELD_VALUE=#goXPATH_SEPARATORxpath:attributes=FIELD_VALUE=//buttonXPATH_SEPARATOR\", "
				+ "\"is_iframe\": true, \"iframe_position\": 1}, {\"prefered_field\": \"xpath:attributes\", "
				+ "\"name\": \"id=kind\", \"input_type\": \"button\", \"child_id\": \"id=kind\", "
				+ "\"child_text\": \"<option value=\\\"\\\">Books</option>\", \"tag_name\": \"select\", "
				+ "\"childRelativeXpathId\": \"xpath:attributes=FIELD_VALUE=//select[@id='kind']\", "
				+ "\"all_xpaths\": \"xpath:attributes=FIELD_VALUE=//select[@id='kind']XPATH_SEPARATOR\", "
				+ "\"selected_xpath\": \"//select[@id='kind']\", \"is_iframe\": false, \"iframe_position\": 0}]}", posted.get(1));
	}

	@Test
	public void aFailureAnswerIsNotSavedAndShownInRed() throws Exception {
		answer = "{\"status\": \"FAILURE\", \"message\": \"Module 3 is closed\"}";
		// The finally block releases the held reply even if an assertion fails, so later saves are
		// not stuck.
		hold = new CountDownLatch(1);
		Main main;
		try {
			// While the server holds its answer, the window still answers and lists nothing yet.
			main = save("{\"tests\": [{\"name\": \"Login\", \"commands\": [{\"command\": \"click\", \"target\": \"id=in\", "
					+ "\"targets\": [[\"css=#in\", \"css:finder\"]], \"value\": \"\"}]}]}");
			// An empty result while the reply is held shows the save runs off the FX thread.
			assertEquals("", text(main, "resultField"));
		} finally {
			hold.countDown();
		}
		// FAILURE lists the test as Not Saved and shows the server's message in red.
		assertTrue(result(main).endsWith("\nLogin: Not Saved"));
		assertEquals(1, posted.size());
		assertEquals("Module 3 is closed", text(main, "errorTextField"));
		assertTrue(onFx(() -> ((Label) field("errorTextField").get(main)).getStyle()).contains("red"));
	}

	@Test(expected = JSONException.class)
	public void aMissingRequiredSettingStopsTheStart() throws Exception {
		// Renaming browser_name to browser drops a required key, so Main.main is expected to throw
		// JSONException here on the test thread.
		Main.main(new String[] { write("settings.json", "{" + settings.replace("browser_name", "browser") + "}") });
	}
}
