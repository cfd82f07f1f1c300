package app.reflect;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KClassifier;

/**
 * Marker type joining the KClassifier and KAnnotatedElement contracts, with no members of its own.
 */
public interface RetryTask<T> extends KClassifier, KAnnotatedElement {
}
