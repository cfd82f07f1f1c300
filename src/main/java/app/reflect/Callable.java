package app.reflect;

import java.util.List;
import java.util.Map;

public interface Callable<R> extends Annotated {
    String getName();

    List<Object> getParameters();

    DownloadHelper getReturnType();

    List<Object> getTypeParameters();

    R call(Object... args);

    R callBy(Map<Object, ? extends Object> args);

    boolean isAbstract();

    boolean isSuspend();

    boolean isFinal();

    boolean isOpen();

    BitmapDecoder getVisibility();
}
