/*
 * Stand-in for the Appcircle API: issues access tokens for the one personal access key given at
 * its start, takes uploads as tasks, and reports each as Running, then Completed for an app (a
 * zip named .ipa, .apk or .aab) or Canceled for any other file.
 */
package appcircle.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.MultipartStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AppcircleServer
{
    /** An uploaded file's task: whether the file is an app, and how often its status was read. */
    private record Task(boolean app, AtomicInteger reads)
    {
    }

    private final String personalAccessKey;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    private AppcircleServer(String personalAccessKey)
    {
        this.personalAccessKey = personalAccessKey;
    }

    /** Starts the server on the port (0 takes a free one) for the given key; stop() ends it. */
    public static HttpServer start(int port, String personalAccessKey) throws IOException
    {
        AppcircleServer api = new AppcircleServer(personalAccessKey);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/auth/v3/token", api::token);
        server.createContext("/store/v2/profiles/app-versions", api::upload);
        server.createContext("/task/v1/tasks/", api::status);
        server.start();
        return server;
    }

    /** Arguments: the port and the personal access key. */
    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Appcircle API stand-in on http://localhost:" + server.getAddress().getPort());
    }

    private void token(HttpExchange exchange) throws IOException
    {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : form.split("&"))
        {
            String[] pair = field.split("=", 2);
            if (pair.length == 2 && pair[0].equals("personalAccessKey")
                    && URLDecoder.decode(pair[1], StandardCharsets.UTF_8).equals(personalAccessKey))
            {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer(exchange, 200, "{\"access_token\":\"" + token + "\"}");
                return;
            }
        }
        answer(exchange, 401, "");
    }

    private void upload(HttpExchange exchange) throws IOException
    {
        if (!authorized(exchange)) return;
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        MultipartStream parts = new MultipartStream(exchange.getRequestBody(),
                type.substring(type.indexOf("boundary=") + 9).getBytes(StandardCharsets.US_ASCII), 4096, null);
        for (boolean more = parts.skipPreamble(); more; more = parts.readBoundary())
        {
            Matcher file = Pattern.compile("name=\"File\"; filename=\"([^\"]*)\"").matcher(parts.readHeaders());
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            parts.readBodyData(content);
            if (file.find())
            {
                boolean app = file.group(1).matches(".*\\.(ipa|apk|aab)")
                        && content.toString(StandardCharsets.ISO_8859_1).startsWith("PK");
                String taskId = UUID.randomUUID().toString();
                tasks.put(taskId, new Task(app, new AtomicInteger()));
                answer(exchange, 200, "{\"taskId\":\"" + taskId + "\"}");
                return;
            }
        }
        answer(exchange, 400, "");
    }

    private void status(HttpExchange exchange) throws IOException
    {
        if (!authorized(exchange)) return;
        Task task = tasks.get(exchange.getRequestURI().getPath().substring("/task/v1/tasks/".length()));
        if (task == null)
        {
            answer(exchange, 404, "");
        }
        else if (task.reads().getAndIncrement() == 0)
        {
            answer(exchange, 200, "{\"stateValue\":1,\"stateName\":\"Running\"}");
        }
        else
        {
            answer(exchange, 200, task.app() ? "{\"stateValue\":3,\"stateName\":\"Completed\"}"
                    : "{\"stateValue\":2,\"stateName\":\"Canceled\"}");
        }
    }

    /** Whether the request carries an issued token; answers 401 when it does not. */
    private boolean authorized(HttpExchange exchange) throws IOException
    {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7))) return true;
        answer(exchange, 401, "");
        return false;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException
    {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
