/*
 * Error report valve whose body, for an error response not yet committed, is only the word plain
 * and the status code.
 */
package com.melnetix.example.servlet;

import com.melnetix.container.connector.Request;
import com.melnetix.container.connector.Response;
import com.melnetix.container.valves.ErrorReportValve;

import java.io.IOException;

/**
 * An application's own error report valve, named by class in the settings.
 */
public class PlainErrorValve extends ErrorReportValve {

    @Override
    protected void report(Request request, Response response, Throwable throwable) {
        // A 404 gives "plain 404"; a committed response is left as it is.
        if (response.getStatus() >= 400 && !response.isCommitted()) {
            try {
                response.getWriter().write("plain " + response.getStatus());
                response.finishResponse();
            } catch (IOException ex) {
                // This report declares no checked exception, so wrap it.
                throw new IllegalStateException(ex);
            }
        }
    }

}
