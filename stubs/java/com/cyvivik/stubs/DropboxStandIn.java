/*
 * Answers each request by checking the bearer token, reading the call's JSON argument from the
 * Dropbox-API-Arg header or else the body, and mapping its path onto a file under root.
 */
package com.cyvivik.stubs;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for Dropbox's API servers, for the tests on this machine: it serves the file calls the
 * app makes (get_metadata, create_folder, list_folder, delete, move, upload, download) on a local
 * folder, over TLS on 127.0.0.1:443 (stubs/hosts points the Dropbox hosts there, and the test
 * class path's com/dropbox/core/trusted-certs.raw trusts its certificate, dropbox-standin.p12).
 * A token it was not given gets 401 invalid_access_token. Sign-in is not served.
 */
public class DropboxStandIn extends Dispatcher implements Closeable {
	private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
	private static final String NOT_FOUND =
			"{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":\"not_found\"}}";

	private final MockWebServer server = new MockWebServer();
	private final File root;
	private final Set<String> tokens;

	public DropboxStandIn(File root, String... tokens) throws Exception {
		this.root = root;
		this.tokens = new HashSet<String>(Arrays.asList(tokens));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = DropboxStandIn.class.getResourceAsStream("/dropbox-standin.p12");
		try {
			keys.load(in, KEYSTORE_PASSWORD);
		} finally {
			in.close();
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEYSTORE_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server.useHttps(tls.getSocketFactory(), false);
		server.setDispatcher(this);
		server.start(InetAddress.getByName("127.0.0.1"), 443);
	}

	@Override
	public void close() throws IOException {
		server.shutdown();
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		String auth = request.getHeader("Authorization");
		if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", "")))
			return json(401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
		byte[] body = request.getBody().readByteArray();
		String argHeader = request.getHeader("Dropbox-API-Arg");
		try {
			Map<String, String> arg = parse(argHeader != null ? argHeader : new String(body, StandardCharsets.UTF_8));
			String call = request.getPath().substring(request.getPath().lastIndexOf('/') + 1);
			File file = file(arg.get("path"));
			if (call.equals("get_metadata")) {
				return json(200, metadata(existing(file)).toString());
			} else if (call.equals("create_folder")) {
				// Dropbox answers create_folder on an existing path with a conflict error; this
				// stub returns 200 either way.
				file.mkdirs();
				return json(200, metadata(file).toString());
			} else if (call.equals("list_folder")) {
				List<Metadata> entries = new ArrayList<Metadata>();
				File[] children = existing(file).listFiles();
				Arrays.sort(children); // in name order, so that a test knows the order the app sees
				for (File child : children)
					entries.add(metadata(child));
				return json(200, new ListFolderResult(entries, "cursor-" + entries.size(), false).toString());
			} else if (call.equals("delete")) {
				Metadata deleted = metadata(existing(file));
				delete(file);
				return json(200, deleted.toString());
			} else if (call.equals("move")) {
				File to = file(arg.get("to_path"));
				// The result of renameTo is ignored, so a move that fails is still answered with
				// 200, whereas Dropbox reports an error on a conflicting to_path.
				existing(file(arg.get("from_path"))).renameTo(to);
				return json(200, metadata(to).toString());
			} else if (call.equals("upload")) {
				file.getParentFile().mkdirs();
				// Dropbox's default upload mode, add, does not overwrite an existing file; this
				// stub ignores the mode argument and always overwrites.
				FileOutputStream out = new FileOutputStream(file);
				out.write(body);
				out.close();
				return json(200, metadata(file).toString());
			} else if (call.equals("download")) {
				return new MockResponse().setResponseCode(200)
						.setHeader("Content-Type", "application/octet-stream")
						.setHeader("dropbox-api-result", metadata(existing(file)).toString())
						.setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
			}
			return json(400, "{\"error_summary\":\"unknown call " + call + "\"}");
		} catch (FileNotFoundException e) {
			return json(409, NOT_FOUND);
		} catch (IOException e) {
			return json(500, "{\"error_summary\":\"" + e.getMessage() + "\"}");
		}
	}

	private File file(String path) {
		return new File(root, path == null ? "" : path.replaceAll("^/+|/+$", ""));
	}

	private File existing(File file) throws FileNotFoundException {
		if (!file.exists() || file.equals(root))
			throw new FileNotFoundException(file.getPath());
		return file;
	}

	private Metadata metadata(File file) {
		String path = "/" + root.toPath().relativize(file.toPath()).toString();
		String id = "id:" + Integer.toHexString(path.toLowerCase().hashCode());
		if (file.isDirectory())
			return FolderMetadata.newBuilder(file.getName(), id)
					.withPathLower(path.toLowerCase()).withPathDisplay(path).build();
		Date modified = new Date(file.lastModified() / 1000 * 1000);
		return FileMetadata.newBuilder(file.getName(), id, modified, modified,
				String.format("%016x", file.lastModified()), file.length())
				.withPathLower(path.toLowerCase()).withPathDisplay(path).build();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/** The string fields of a JSON object argument. */
	private static Map<String, String> parse(String json) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		JsonParser parser = new JsonFactory().createParser(json);
		while (parser.nextToken() != null)
			if (parser.getCurrentToken() == JsonToken.VALUE_STRING)
				fields.put(parser.getCurrentName(), parser.getText());
		return fields;
	}

	private static MockResponse json(int code, String body) {
		return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
	}
}
