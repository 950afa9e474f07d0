/*
 * Reports an error by building a text report of the stack trace and the JVM's system properties,
 * compressing it into a single ZIP entry and POSTing the bytes to a URL read from settings. submit
 * runs collect and then send. Both are protected, so subclasses can change what is gathered or how
 * it is delivered.
 */
package com.ralrivel.hadjo.components.support;

import com.ralrivel.hadjo.components.settings.SettingsManager;
import com.ralrivel.hadjo.util.IoUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>
 *      Collect System Error Information and sends them to application owner's receiving
 *      service endpoint which is <code>app.root.url</code> + <code>app.error.relative</code>.
 *      With the data being a ZIP Entry.
 *      Which adds up the additional abstraction to the binary data to conveniently mix the additional information
 *      as they sees fit.
 * </p>
 */
public class ErrorCollectorHttpPostZip implements ErrorCollector {

    private final static Logger log = Logger.getLogger(ErrorCollectorHttpPostZip.class);

    private final String httpPostUrl;
    private final String zipEntryName;


    public ErrorCollectorHttpPostZip(SettingsManager aSettingsManager, String aZipEntryName) {
        // Both values are read once at construction and concatenated with no separator, so the
        // relative part must supply any slash between them.
        this.httpPostUrl = aSettingsManager.get("app.root.url") + aSettingsManager.get("app.error.relative");
        this.zipEntryName = aZipEntryName;
    }

    @Override
    public void submit(Throwable throwable) {
        this.send(collect(throwable));
    }

    /**
     * <p>
     *     The collected information gets grouped by the data types.
     * </p>
     * <p>
     *     For Example
     *        All the key/values in System Properties are stored together.
     *        All the messages in complete StackTrace being provided is grouped separately.
     * </p>
     * <p>
     *     The order in which the datagroups appears is up to implementer's convenience.
     * </p>
     * @param throwable the error to report
     * @return "string buffer" of all collected information.
     */
    protected String collect(Throwable throwable) {
        StringBuilder content = new StringBuilder();
        content.append(getStackTrace(throwable));
        // A dotted line separates the stack trace group from the system properties group.
        content.append("\n").append("....................").append("\n");
        content.append(getSystemVariables());
        return content.toString();
    }

    protected void send(String content) {
        // The report is encoded with the platform default charset before being zipped under
        // zipEntryName.
        byte[] contentAsZip = IoUtils.compressAsZip(content.getBytes(), this.zipEntryName);
        String serviceResponse = null;
        try {
            serviceResponse = IoUtils.postToHttpService(this.httpPostUrl, contentAsZip);
        } catch (IOException e) {
            log.error("Unable to POST to service "+this.httpPostUrl+" due to : " + e.getMessage());
            // Delivery failures are logged and swallowed, so submit does not propagate an
            // IOException from the POST.
            return;
        }
        log.debug("POST service responded with - " + serviceResponse);
    }

    /********************************** UTILITY METHODS ***********************************/

    private String getStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        // printStackTrace writes causes and suppressed exceptions too, giving the full chain as
        // text.
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace( pw );
        return sw.toString();
    }

    private static String getSystemVariables() {
        StringBuilder content = new StringBuilder();
        Map<Object, Object> systemProps = new HashMap<>();
        // Copied into a HashMap so the removals below leave the JVM's own properties untouched.
        systemProps.putAll(System.getProperties());
        systemProps.remove("java.library.path");
        systemProps.remove("java.class.path");
        systemProps.remove("java.ext.dirs");
        systemProps.remove("sun.boot.class.path");
        // User related information is intentionally omitted
        systemProps.remove("user.name");
        systemProps.remove("user.home");

        // Writes one "key --> value" line per property in HashMap order, which is not sorted.
        systemProps.keySet().stream().forEach(key -> content.append(key).append(" --> ").append(systemProps.get(key)).append("\n"));

        return content.toString();
    }
}
