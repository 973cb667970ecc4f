/*
 * Empty subclass that delegates to its parent; each instance keeps generated classes apart.
 */
package kd.swc.hscs.business.cal.generateclass;

class MyClassLoader extends ClassLoader {

    public MyClassLoader(ClassLoader parent) {
        super(parent);
    }
}
