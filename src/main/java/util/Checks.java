package util;

public final class Checks {
    private Checks() {
    }

    public static void checkParam(Object value, String name) {
        if (value == null) throw new NullPointerException(name + " must not be null");
    }
}
