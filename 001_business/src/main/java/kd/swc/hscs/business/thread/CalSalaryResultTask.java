/*
 * call() does no work and always returns null.
 */
package kd.swc.hscs.business.thread;

import java.util.concurrent.Callable;

public class CalSalaryResultTask implements Callable<String> {

    @Override
    public String call() throws Exception {
        return null;
    }
}
