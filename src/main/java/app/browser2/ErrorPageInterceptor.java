/*
 * Replaces failed engine page loads with a generated HTML error page built from the app's raw
 * error template and style. It leaves ordinary loads untouched.
 */
package app.browser2;

import androidx.annotation.Nullable;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;

import mozilla.components.browser.errorpages.ErrorPages;
import mozilla.components.browser.errorpages.ErrorType;
import mozilla.components.concept.engine.EngineSession;
import mozilla.components.concept.engine.request.RequestInterceptor;

/**
 * It creates an error webpage when an error occurs during a web request.
 * The created page is set as the request result.
 */
public final class ErrorPageInterceptor implements RequestInterceptor
{
    @Override
    public final boolean interceptsAppInitiatedRequests()
    {
        // Requests the app itself starts are not passed to this interceptor.
        return false;
    }

    @Nullable
    @Override
    public final ErrorResponse onErrorRequest(EngineSession engineSession, ErrorType errorType, String uri)
    {
        // The page text depends on the error type and the failing URI.
        String errorText = ErrorPages.INSTANCE.createErrorPage(OkyApplication.instance, errorType, uri, R.raw.error_pages, R.raw.error_style);
        // Served as UTF-8 text/html content.
        return new ErrorResponse.Content(errorText, null, "text/html", "UTF-8");
    }

    @Nullable
    @Override
    public final InterceptionResponse onLoadRequest(EngineSession engineSession, String uri, boolean lastUri, boolean isDirect)
    {
        // Returning null lets every load go ahead unchanged.
        return null;
    }
}
