package pelvario.client;

import pelvario.common.PelvarioCallback;
import pelvario.common.PelvarioErrorEvent;
import pelvario.common.PelvarioWorkQueue;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Calls a remote service over HTTP: the method name and the argument array go out serialized in
 * the request body, and the serialized result comes back in the reply. Calls run on a shared work
 * queue, so results and errors arrive off the calling thread.
 */
public class PelvarioHttpClient {
    private static final PelvarioWorkQueue workQueue = new PelvarioWorkQueue(4);

    public PelvarioErrorEvent onError = null;

    private final String url;

    public PelvarioHttpClient(String url) {
        this.url = url;
    }

    public void invoke(final String name, final Object[] args, final PelvarioCallback callback) {
        workQueue.execute(new Runnable() {
            public void run() {
                try {
                    Object result = call(name, args);
                    if (callback != null) callback.handler(result, args);
                } catch (Exception e) {
                    if (onError != null) onError.handler(name, e);
                }
            }
        });
    }

    private Object call(String name, Object[] args) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            ObjectOutputStream output = new ObjectOutputStream(connection.getOutputStream());
            output.writeObject(name);
            output.writeObject(args);
            output.close();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException(name + ": HTTP " + status);
            }
            ObjectInputStream input = new ObjectInputStream(connection.getInputStream());
            try {
                return input.readObject();
            } finally {
                input.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Each method of the interface takes a PelvarioCallback last; the call is sent without it and
     * the method itself returns null.
     */
    @SuppressWarnings("unchecked")
    public <T> T useService(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.getName().equals("equals") ? proxy == args[0]
                                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                                    : type.getName() + "@" + url;
                        }
                        int n = args.length - 1;
                        PelvarioHttpClient.this.invoke(method.getName(), Arrays.copyOf(args, n),
                                (PelvarioCallback) args[n]);
                        return null;
                    }
                });
    }
}
