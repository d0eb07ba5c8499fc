# A stand-in for the back end that saves pages and their elements: it takes the page that
# "Save Elements" posts as JSON and appends it as one line to a file.
# Usage: python3 stubs/save_server.py [port] [file]
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
FILE = sys.argv[2] if len(sys.argv) > 2 else "stubs/saved_pages.jsonl"


def save(body):
	try:
		page = json.loads(body)
	except ValueError:
		page = None
	if not isinstance(page, dict):
		return "FAILURE", "The body is not a JSON object"
	name = page.get("web_page_name")
	if not isinstance(name, str) or not name.strip():
		return "FAILURE", "web_page_name is blank"
	elements = page.get("elements_list")
	if not isinstance(elements, list) or not elements:
		return "FAILURE", "Page %s has no elements" % name
	with open(FILE, "a") as out:
		out.write(json.dumps(page) + "\n")
	return "SUCCESS", "Saved page %s with %d elements" % (name, len(elements))


class Handler(BaseHTTPRequestHandler):
	def do_POST(self):
		body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
		status, message = save(body.decode("utf-8", "replace"))
		reply = json.dumps({"status": status, "message": message}).encode()
		self.send_response(200)
		self.send_header("Content-Type", "application/json")
		self.send_header("Content-Length", str(len(reply)))
		self.end_headers()
		self.wfile.write(reply)


if __name__ == "__main__":
	print("Saving pages to %s, listening on port %d" % (FILE, PORT))
	HTTPServer(("localhost", PORT), Handler).serve_forever()
