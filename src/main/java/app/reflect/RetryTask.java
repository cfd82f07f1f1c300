package app.reflect;

public interface RetryTask<T> extends Classifier, Annotated {
}
