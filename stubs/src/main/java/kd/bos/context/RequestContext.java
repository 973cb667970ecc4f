// Stand-in for the platform (kd.bos): the request context (user and trace) bound to the current thread.
package kd.bos.context;

import java.util.concurrent.ThreadLocalRandom;

public class RequestContext {
    // Plain ThreadLocal: pool threads get the caller's context only through copyAndSet.
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final Long currUserId;
    private final String traceId;

    private RequestContext(Long currUserId, String traceId) {
        this.currUserId = currUserId;
        this.traceId = traceId;
    }

    // The thread's context; a thread without one gets a default (user 1, a fresh trace id).
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext(1L, Long.toHexString(ThreadLocalRandom.current().nextLong()));
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void copyAndSet(RequestContext ctx) {
        CURRENT.set(new RequestContext(ctx.currUserId, ctx.traceId));
    }

    public Long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getTraceId() {
        return traceId;
    }
}
