// Stand-in for the platform (kd.bos): the base of a task the scheduler runs.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    public abstract void execute(RequestContext ctx, Map<String, Object> params);
}
