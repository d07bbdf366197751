/*
 * Supplies the library's queue manager with its four tables and says which address is the node's
 * floating IP, as read from the config.
 */
package example;

import com.reve.utils.memory.TimeoutFIFOCache;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import redundancy.adapters.QueueManagerAdapter;

/**
 * The example switch's call tables. SIP messages wait up to a minute for their call.
 */
public class CallQueueManager extends QueueManagerAdapter<Call> {

    private final String floatingIP;

    public CallQueueManager(String floatingIP) {
        super(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new TimeoutFIFOCache<>(60000), new HashMap<>());
        this.floatingIP = floatingIP;
    }

    @Override
    public boolean isFloatingIP(String ip) {
        // This is an exact string match, and a null floatingIP matches no address.
        return ip.equals(floatingIP);
    }

    @Override
    public String getFloatingIP() {
        return floatingIP;
    }
}
