// Stand-in for the platform (kd.bos): the current language (one language here, simplified Chinese).
package kd.bos.lang;

public class Lang {
    private static final Lang CURRENT = new Lang("zh_CN");

    private final String langTag;

    private Lang(String langTag) {
        this.langTag = langTag;
    }

    public static Lang get() {
        return CURRENT;
    }

    public String getLangTag() {
        return langTag;
    }
}
