/*
 * Holds the servlet container settings as a plain bean that the binder fills through its setters.
 * Scalar fields carry defaults or stay null, lists start as empty mutable lists, and each nested
 * group is created up front, so its getter is non-null until a setter is given null. Wrapper types
 * such as Boolean, Integer, Long and Duration can be left null to mean not configured. Primitive
 * fields always hold a value, so for them the default and an explicit setting of the same value
 * look alike. Sizes held as text are not parsed here.
 */
package com.melnetix.springboot.autoconfigure.web;

import com.melnetix.springboot.autoconfigure.web.properties.AuditLog;
import com.melnetix.springboot.autoconfigure.web.properties.Filter;
import com.melnetix.springboot.autoconfigure.web.properties.SocketConfigBean;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * The MelneTix servlet container settings, bound under {@code server.melnetix}. Where a setting is
 * Tomcat's, its default is the one Spring Boot gives its embedded Tomcat.
 */
public class MelneTixConfig {

    /**
     * Null until server.melnetix.basedir is set; the binder turns the configured path text into a
     * File.
     */
    private File basedir;
    /**
     * Ten seconds by default. As a Duration it binds from text such as 30s or PT30S, and a plain
     * number such as 5000 is read as milliseconds.
     */
    private Duration backgroundProcessorDelay = Duration.ofSeconds(10);
    /**
     * Defaults of 200 for maxThreads and 10 for minSpareThreads. They are independent fields, so
     * setting one never adjusts the other.
     */
    private int maxThreads = 200;
    private int minSpareThreads = 10;
    /**
     * Both queue limits default to 0 and are separate fields, so setting max-queue-size leaves
     * max-queue-capacity at 0, and the reverse.
     */
    private int maxQueueSize = 0;
    private int maxQueueCapacity = 0;
    /**
     * Defaults of 8192 connections and an accept count of 100.
     */
    private int maxConnections = 8192;
    private int acceptCount = 100;
    /**
     * Defaults to 200, the same number as maxThreads, but changing one does not change the other.
     */
    private int processorCache = 200;
    /**
     * Null until configured, like the other Duration timeouts below that have no default. A reader
     * can therefore tell an unset timeout from any configured length, including zero.
     */
    private Duration connectionTimeout;
    private Duration keepAliveTimeout;
    /**
     * Defaults to 100 requests.
     */
    private int maxKeepAliveRequests = 100;
    /**
     * UTF-8 by default; binds from a charset name such as ISO-8859-1.
     */
    private Charset uriEncoding = StandardCharsets.UTF_8;
    /**
     * Null unless set, unlike the two text sizes after it, which default to the text 2MB.
     */
    private String maxSavePostSize;
    /**
     * Kept as text exactly as configured, so any string binds here without error and no unit is
     * checked.
     */
    private String maxHttpPostSize = "2MB";
    /**
     * A plain int that defaults to 0, unlike the text sizes on either side of it.
     */
    private int maxHttpFormPostSize = 0;
    /**
     * The same text default as maxHttpPostSize; the two are separate fields, so changing one
     * leaves the other at 2MB.
     */
    private String maxSwallowSize = "2MB";
    /**
     * 8 * 1024 gives a default of 8192.
     */
    private int maxTrailerSize = 8 * 1024;
    /**
     * Defaults to 10000.
     */
    private int maxParameterCount = 10000;
    private Duration asyncTimeout;
    private Duration connectionLinger;
    private Duration connectionUploadTimeout;
    /**
     * A Boolean that defaults to true, so it stays non-null unless a setter is given null.
     * discardFacades below, by contrast, starts as null.
     */
    private Boolean disableUploadTimeout = true;
    private Boolean discardFacades;
    private String docBasePath;
    /**
     * A primitive defaulting to false. Its getter uses the get prefix rather than is, which the
     * binder also accepts for a boolean property.
     */
    private boolean enableLookups = false;
    private String encodedSolidusHandling;
    /**
     * Null unless configured; as an Integer it can hold a count or stay unset.
     */
    private Integer maxCookieCount;
    private String restrictedUserAgents;
    /**
     * These three switches and selectorTimeout are wrappers left null, so each reads as not
     * configured until set. selectorTimeout is a Long whose unit this class does not fix.
     */
    private Boolean tcpNoDelay;
    private Boolean throwOnFailure;
    private Boolean useKeepAliveResponseHeader;
    private Long selectorTimeout;
    /**
     * A single text value, stored as given without being split.
     */
    private String notAllowHttpMethods;
    /**
     * These three lists start empty and mutable. A comma-separated value such as |,{ binds to the
     * two characters | and {.
     */
    private List<Character> relaxedPathChars = new ArrayList<>();
    private List<Character> relaxedQueryChars = new ArrayList<>();
    private List<String> additionalTldSkipPatterns = new ArrayList<>();
    /**
     * A Boolean defaulting to true, while useRelativeRedirects after it is a primitive defaulting
     * to false.
     */
    private Boolean redirectContextRoot = true;
    private boolean useRelativeRedirects;
    /**
     * Null until set.
     */
    private String language;
    private String country = "";
    private Accesslog accesslog = new Accesslog();
    /**
     * The three annotated groups use types from the properties package; each is created up front,
     * so its getter is non-null by default.
     */
    @NestedConfigurationProperty
    private AuditLog auditLog = new AuditLog();
    @NestedConfigurationProperty
    private Filter filter = new Filter();
    @NestedConfigurationProperty
    private SocketConfigBean socket = new SocketConfigBean();
    private Remoteip remoteip = new Remoteip();
    private SemaphoreConf semaphore = new SemaphoreConf();
    private StuckThreadDetectionConf stuckThreadDetection = new StuckThreadDetectionConf();
    private Resource resource = new Resource();
    private JsonErrorReportValveConf jsonErrorReportValve = new JsonErrorReportValveConf();
    private ErrorReportValveConf errorReportValve = new ErrorReportValveConf();
    private CustomizedErrorReportValveConf customizedErrorReportValve = new CustomizedErrorReportValveConf();
    private SecurityListenerConf securityListener = new SecurityListenerConf();
    private Mbeanregistry mbeanregistry = new Mbeanregistry();
    private ActuatorMonitor actuatorMonitor = new ActuatorMonitor();

    /**
     * The accessors only read and write their fields, with no checks or conversions. Any value the
     * binder or a caller passes, including null for object fields or a negative int, is stored as
     * is.
     */
    public File getBasedir() {
        return this.basedir;
    }

    public void setBasedir(File basedir) {
        this.basedir = basedir;
    }

    public Duration getBackgroundProcessorDelay() {
        return this.backgroundProcessorDelay;
    }

    public void setBackgroundProcessorDelay(Duration backgroundProcessorDelay) {
        this.backgroundProcessorDelay = backgroundProcessorDelay;
    }

    public int getMaxThreads() {
        return this.maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public int getMinSpareThreads() {
        return this.minSpareThreads;
    }

    public void setMinSpareThreads(int minSpareThreads) {
        this.minSpareThreads = minSpareThreads;
    }

    public int getMaxQueueSize() {
        return this.maxQueueSize;
    }

    public void setMaxQueueSize(int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    public int getMaxQueueCapacity() {
        return this.maxQueueCapacity;
    }

    public void setMaxQueueCapacity(int maxQueueCapacity) {
        this.maxQueueCapacity = maxQueueCapacity;
    }

    public int getMaxConnections() {
        return this.maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getAcceptCount() {
        return this.acceptCount;
    }

    public void setAcceptCount(int acceptCount) {
        this.acceptCount = acceptCount;
    }

    public int getProcessorCache() {
        return this.processorCache;
    }

    public void setProcessorCache(int processorCache) {
        this.processorCache = processorCache;
    }

    public Duration getConnectionTimeout() {
        return this.connectionTimeout;
    }

    public void setConnectionTimeout(Duration connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public Duration getKeepAliveTimeout() {
        return this.keepAliveTimeout;
    }

    public void setKeepAliveTimeout(Duration keepAliveTimeout) {
        this.keepAliveTimeout = keepAliveTimeout;
    }

    public int getMaxKeepAliveRequests() {
        return this.maxKeepAliveRequests;
    }

    public void setMaxKeepAliveRequests(int maxKeepAliveRequests) {
        this.maxKeepAliveRequests = maxKeepAliveRequests;
    }

    public Charset getUriEncoding() {
        return this.uriEncoding;
    }

    public void setUriEncoding(Charset uriEncoding) {
        this.uriEncoding = uriEncoding;
    }

    public String getMaxSavePostSize() {
        return this.maxSavePostSize;
    }

    public void setMaxSavePostSize(String maxSavePostSize) {
        this.maxSavePostSize = maxSavePostSize;
    }

    public String getMaxHttpPostSize() {
        return this.maxHttpPostSize;
    }

    public void setMaxHttpPostSize(String maxHttpPostSize) {
        this.maxHttpPostSize = maxHttpPostSize;
    }

    public int getMaxHttpFormPostSize() {
        return this.maxHttpFormPostSize;
    }

    public void setMaxHttpFormPostSize(int maxHttpFormPostSize) {
        this.maxHttpFormPostSize = maxHttpFormPostSize;
    }

    public String getMaxSwallowSize() {
        return this.maxSwallowSize;
    }

    public void setMaxSwallowSize(String maxSwallowSize) {
        this.maxSwallowSize = maxSwallowSize;
    }

    public int getMaxTrailerSize() {
        return this.maxTrailerSize;
    }

    public void setMaxTrailerSize(int maxTrailerSize) {
        this.maxTrailerSize = maxTrailerSize;
    }

    public int getMaxParameterCount() {
        return this.maxParameterCount;
    }

    public void setMaxParameterCount(int maxParameterCount) {
        this.maxParameterCount = maxParameterCount;
    }

    public Duration getAsyncTimeout() {
        return this.asyncTimeout;
    }

    public void setAsyncTimeout(Duration asyncTimeout) {
        this.asyncTimeout = asyncTimeout;
    }

    public Duration getConnectionLinger() {
        return this.connectionLinger;
    }

    public void setConnectionLinger(Duration connectionLinger) {
        this.connectionLinger = connectionLinger;
    }

    public Duration getConnectionUploadTimeout() {
        return this.connectionUploadTimeout;
    }

    public void setConnectionUploadTimeout(Duration connectionUploadTimeout) {
        this.connectionUploadTimeout = connectionUploadTimeout;
    }

    public Boolean getDisableUploadTimeout() {
        return this.disableUploadTimeout;
    }

    public void setDisableUploadTimeout(Boolean disableUploadTimeout) {
        this.disableUploadTimeout = disableUploadTimeout;
    }

    public Boolean getDiscardFacades() {
        return this.discardFacades;
    }

    public void setDiscardFacades(Boolean discardFacades) {
        this.discardFacades = discardFacades;
    }

    public String getDocBasePath() {
        return this.docBasePath;
    }

    public void setDocBasePath(String docBasePath) {
        this.docBasePath = docBasePath;
    }

    public boolean getEnableLookups() {
        return this.enableLookups;
    }

    public void setEnableLookups(boolean enableLookups) {
        this.enableLookups = enableLookups;
    }

    public String getEncodedSolidusHandling() {
        return this.encodedSolidusHandling;
    }

    public void setEncodedSolidusHandling(String encodedSolidusHandling) {
        this.encodedSolidusHandling = encodedSolidusHandling;
    }

    public Integer getMaxCookieCount() {
        return this.maxCookieCount;
    }

    public void setMaxCookieCount(Integer maxCookieCount) {
        this.maxCookieCount = maxCookieCount;
    }

    public String getRestrictedUserAgents() {
        return this.restrictedUserAgents;
    }

    public void setRestrictedUserAgents(String restrictedUserAgents) {
        this.restrictedUserAgents = restrictedUserAgents;
    }

    public Boolean getTcpNoDelay() {
        return this.tcpNoDelay;
    }

    public void setTcpNoDelay(Boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public Boolean getThrowOnFailure() {
        return this.throwOnFailure;
    }

    public void setThrowOnFailure(Boolean throwOnFailure) {
        this.throwOnFailure = throwOnFailure;
    }

    public Boolean getUseKeepAliveResponseHeader() {
        return this.useKeepAliveResponseHeader;
    }

    public void setUseKeepAliveResponseHeader(Boolean useKeepAliveResponseHeader) {
        this.useKeepAliveResponseHeader = useKeepAliveResponseHeader;
    }

    public Long getSelectorTimeout() {
        return this.selectorTimeout;
    }

    public void setSelectorTimeout(Long selectorTimeout) {
        this.selectorTimeout = selectorTimeout;
    }

    public String getNotAllowHttpMethods() {
        return this.notAllowHttpMethods;
    }

    public void setNotAllowHttpMethods(String notAllowHttpMethods) {
        this.notAllowHttpMethods = notAllowHttpMethods;
    }

    /**
     * Returns the live list rather than a copy, so adding to the returned list changes this
     * setting.
     */
    public List<Character> getRelaxedPathChars() {
        return this.relaxedPathChars;
    }

    /**
     * Replaces the list itself; after a null argument, the getter returns null instead of an empty
     * list.
     */
    public void setRelaxedPathChars(List<Character> relaxedPathChars) {
        this.relaxedPathChars = relaxedPathChars;
    }

    public List<Character> getRelaxedQueryChars() {
        return this.relaxedQueryChars;
    }

    public void setRelaxedQueryChars(List<Character> relaxedQueryChars) {
        this.relaxedQueryChars = relaxedQueryChars;
    }

    public List<String> getAdditionalTldSkipPatterns() {
        return this.additionalTldSkipPatterns;
    }

    public void setAdditionalTldSkipPatterns(List<String> additionalTldSkipPatterns) {
        this.additionalTldSkipPatterns = additionalTldSkipPatterns;
    }

    public Boolean getRedirectContextRoot() {
        return this.redirectContextRoot;
    }

    public void setRedirectContextRoot(Boolean redirectContextRoot) {
        this.redirectContextRoot = redirectContextRoot;
    }

    public boolean isUseRelativeRedirects() {
        return this.useRelativeRedirects;
    }

    public void setUseRelativeRedirects(boolean useRelativeRedirects) {
        this.useRelativeRedirects = useRelativeRedirects;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Accesslog getAccesslog() {
        return this.accesslog;
    }

    /**
     * Replaces the whole group, so values set on the previous object no longer apply. A null
     * argument makes getAccesslog return null. The same holds for every group setter below.
     */
    public void setAccesslog(Accesslog accesslog) {
        this.accesslog = accesslog;
    }

    public AuditLog getAuditLog() {
        return this.auditLog;
    }

    public void setAuditLog(AuditLog auditLog) {
        this.auditLog = auditLog;
    }

    public Filter getFilter() {
        return this.filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public SocketConfigBean getSocket() {
        return this.socket;
    }

    public void setSocket(SocketConfigBean socket) {
        this.socket = socket;
    }

    public Remoteip getRemoteip() {
        return this.remoteip;
    }

    public void setRemoteip(Remoteip remoteip) {
        this.remoteip = remoteip;
    }

    public SemaphoreConf getSemaphore() {
        return this.semaphore;
    }

    public void setSemaphore(SemaphoreConf semaphore) {
        this.semaphore = semaphore;
    }

    public StuckThreadDetectionConf getStuckThreadDetection() {
        return this.stuckThreadDetection;
    }

    public void setStuckThreadDetection(StuckThreadDetectionConf stuckThreadDetection) {
        this.stuckThreadDetection = stuckThreadDetection;
    }

    public Resource getResource() {
        return this.resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public JsonErrorReportValveConf getJsonErrorReportValve() {
        return this.jsonErrorReportValve;
    }

    public void setJsonErrorReportValve(JsonErrorReportValveConf jsonErrorReportValve) {
        this.jsonErrorReportValve = jsonErrorReportValve;
    }

    public ErrorReportValveConf getErrorReportValve() {
        return this.errorReportValve;
    }

    public void setErrorReportValve(ErrorReportValveConf errorReportValve) {
        this.errorReportValve = errorReportValve;
    }

    public CustomizedErrorReportValveConf getCustomizedErrorReportValve() {
        return this.customizedErrorReportValve;
    }

    public void setCustomizedErrorReportValve(CustomizedErrorReportValveConf customizedErrorReportValve) {
        this.customizedErrorReportValve = customizedErrorReportValve;
    }

    public SecurityListenerConf getSecurityListener() {
        return this.securityListener;
    }

    public void setSecurityListener(SecurityListenerConf securityListener) {
        this.securityListener = securityListener;
    }

    public Mbeanregistry getMbeanregistry() {
        return this.mbeanregistry;
    }

    public void setMbeanregistry(Mbeanregistry mbeanregistry) {
        this.mbeanregistry = mbeanregistry;
    }

    public ActuatorMonitor getActuatorMonitor() {
        return this.actuatorMonitor;
    }

    public void setActuatorMonitor(ActuatorMonitor actuatorMonitor) {
        this.actuatorMonitor = actuatorMonitor;
    }

    /**
     * Access log valve settings (server.melnetix.accesslog).
     */
    public static class Accesslog {

        /**
         * Off by default; the other fields keep their values whether or not logging is enabled.
         */
        private boolean enabled = false;
        private boolean logExtend = false;
        /**
         * Defaults to the text common; conditionIf and conditionUnless after it start null.
         */
        private String pattern = "common";
        private String conditionIf;
        private String conditionUnless;
        private boolean asciiToNative = false;
        /**
         * The directory, prefix and suffix default to logs, access_log and .log; encoding and
         * locale stay null until set.
         */
        private String directory = "logs";
        private String encoding;
        private String prefix = "access_log";
        private String suffix = ".log";
        private String locale;
        /**
         * checkExists and renameOnRotate default off, and rotate defaults on.
         */
        private boolean checkExists = false;
        private boolean rotate = true;
        private boolean renameOnRotate = false;
        /**
         * Defaults to -1, the only negative default in this group.
         */
        private int maxDays = -1;
        /**
         * A date pattern that starts with a dot.
         */
        private String fileDateFormat = ".yyyy-MM-dd";
        /**
         * ipv6Canonical and requestAttributesEnabled both default off.
         */
        private boolean ipv6Canonical = false;
        private boolean requestAttributesEnabled = false;
        /**
         * Buffered by default, with a maxLogMessageBufferSize of 256.
         */
        private boolean buffered = true;
        private int maxLogMessageBufferSize = 256;

        public boolean isEnabled() {
            return this.enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isLogExtend() {
            return this.logExtend;
        }

        public void setLogExtend(boolean logExtend) {
            this.logExtend = logExtend;
        }

        public String getPattern() {
            return this.pattern;
        }

        public void setPattern(String pattern) {
            this.pattern = pattern;
        }

        public String getConditionIf() {
            return this.conditionIf;
        }

        public void setConditionIf(String conditionIf) {
            this.conditionIf = conditionIf;
        }

        public String getConditionUnless() {
            return this.conditionUnless;
        }

        public void setConditionUnless(String conditionUnless) {
            this.conditionUnless = conditionUnless;
        }

        public boolean isAsciiToNative() {
            return this.asciiToNative;
        }

        public void setAsciiToNative(boolean asciiToNative) {
            this.asciiToNative = asciiToNative;
        }

        public String getDirectory() {
            return this.directory;
        }

        public void setDirectory(String directory) {
            this.directory = directory;
        }

        public String getEncoding() {
            return this.encoding;
        }

        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }

        public String getPrefix() {
            return this.prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getSuffix() {
            return this.suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public String getLocale() {
            return this.locale;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }

        public boolean isCheckExists() {
            return this.checkExists;
        }

        public void setCheckExists(boolean checkExists) {
            this.checkExists = checkExists;
        }

        public boolean isRotate() {
            return this.rotate;
        }

        public void setRotate(boolean rotate) {
            this.rotate = rotate;
        }

        public boolean isRenameOnRotate() {
            return this.renameOnRotate;
        }

        public void setRenameOnRotate(boolean renameOnRotate) {
            this.renameOnRotate = renameOnRotate;
        }

        public int getMaxDays() {
            return this.maxDays;
        }

        public void setMaxDays(int maxDays) {
            this.maxDays = maxDays;
        }

        public String getFileDateFormat() {
            return this.fileDateFormat;
        }

        public void setFileDateFormat(String fileDateFormat) {
            this.fileDateFormat = fileDateFormat;
        }

        public boolean isIpv6Canonical() {
            return this.ipv6Canonical;
        }

        public void setIpv6Canonical(boolean ipv6Canonical) {
            this.ipv6Canonical = ipv6Canonical;
        }

        public boolean isRequestAttributesEnabled() {
            return this.requestAttributesEnabled;
        }

        public void setRequestAttributesEnabled(boolean requestAttributesEnabled) {
            this.requestAttributesEnabled = requestAttributesEnabled;
        }

        public boolean isBuffered() {
            return this.buffered;
        }

        public void setBuffered(boolean buffered) {
            this.buffered = buffered;
        }

        public int getMaxLogMessageBufferSize() {
            return this.maxLogMessageBufferSize;
        }

        public void setMaxLogMessageBufferSize(int maxLogMessageBufferSize) {
            this.maxLogMessageBufferSize = maxLogMessageBufferSize;
        }
    }

    /**
     * Remote IP valve settings (server.melnetix.remoteip).
     */
    public static class Remoteip {

        private String internalProxies = "10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}|" // 10/8
            + "192\\.168\\.\\d{1,3}\\.\\d{1,3}|" // 192.168/16
            + "169\\.254\\.\\d{1,3}\\.\\d{1,3}|" // 169.254/16
            + "127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}|" // 127/8
            + "100\\.6[4-9]{1}\\.\\d{1,3}\\.\\d{1,3}|" // 100.64.0.0/10
            + "100\\.[7-9]{1}\\d{1}\\.\\d{1,3}\\.\\d{1,3}|" // 100.64.0.0/10
            + "100\\.1[0-1]{1}\\d{1}\\.\\d{1,3}\\.\\d{1,3}|" // 100.64.0.0/10
            + "100\\.12[0-7]{1}\\.\\d{1,3}\\.\\d{1,3}|" // 100.64.0.0/10
            + "172\\.1[6-9]{1}\\.\\d{1,3}\\.\\d{1,3}|" // 172.16/12
            + "172\\.2[0-9]{1}\\.\\d{1,3}\\.\\d{1,3}|" // 172.16/12
            + "172\\.3[0-1]{1}\\.\\d{1,3}\\.\\d{1,3}|" // 172.16/12
            + "0:0:0:0:0:0:0:1|" // 0:0:0:0:0:0:0:1
            + "::1";
        /**
         * Null until set, as are remoteIpHeader and trustedProxies. The host and port headers, by
         * contrast, default to X-Forwarded-Host and X-Forwarded-Port.
         */
        private String protocolHeader;
        /**
         * Defaults to the text https.
         */
        private String protocolHeaderHttpsValue = "https";
        private String hostHeader = "X-Forwarded-Host";
        private String portHeader = "X-Forwarded-Port";
        private String remoteIpHeader;
        private String trustedProxies;

        public String getInternalProxies() {
            return this.internalProxies;
        }

        public void setInternalProxies(String internalProxies) {
            this.internalProxies = internalProxies;
        }

        public String getProtocolHeader() {
            return this.protocolHeader;
        }

        public void setProtocolHeader(String protocolHeader) {
            this.protocolHeader = protocolHeader;
        }

        public String getProtocolHeaderHttpsValue() {
            return this.protocolHeaderHttpsValue;
        }

        public void setProtocolHeaderHttpsValue(String protocolHeaderHttpsValue) {
            this.protocolHeaderHttpsValue = protocolHeaderHttpsValue;
        }

        public String getHostHeader() {
            return this.hostHeader;
        }

        public void setHostHeader(String hostHeader) {
            this.hostHeader = hostHeader;
        }

        public String getPortHeader() {
            return this.portHeader;
        }

        public void setPortHeader(String portHeader) {
            this.portHeader = portHeader;
        }

        public String getRemoteIpHeader() {
            return this.remoteIpHeader;
        }

        public void setRemoteIpHeader(String remoteIpHeader) {
            this.remoteIpHeader = remoteIpHeader;
        }

        public String getTrustedProxies() {
            return this.trustedProxies;
        }

        public void setTrustedProxies(String trustedProxies) {
            this.trustedProxies = trustedProxies;
        }
    }

    /**
     * Request throttling through the semaphore valve (server.melnetix.semaphore).
     */
    public static class SemaphoreConf {

        /**
         * Off by default, with a concurrency of 10, fairness off, block on and interruptible off.
         * Bound from keys such as server.melnetix.semaphore.concurrency.
         */
        private boolean enabled = false;
        private int concurrency = 10;
        private boolean fairness = false;
        private boolean block = true;
        private boolean interruptible = false;

        public boolean isEnabled() {
            return this.enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public int getConcurrency() {
            return this.concurrency;
        }

        public void setConcurrency(int concurrency) {
            this.concurrency = concurrency;
        }

        public boolean isFairness() {
            return this.fairness;
        }

        public void setFairness(boolean fairness) {
            this.fairness = fairness;
        }

        public boolean isBlock() {
            return this.block;
        }

        public void setBlock(boolean block) {
            this.block = block;
        }

        public boolean isInterruptible() {
            return this.interruptible;
        }

        public void setInterruptible(boolean interruptible) {
            this.interruptible = interruptible;
        }
    }

    /**
     * Stuck thread detection in seconds; a threshold of 0 adds no valve.
     */
    public static class StuckThreadDetectionConf {

        /**
         * Bound from server.melnetix.stuck-thread-detection.threshold.
         */
        private int threshold = 0;
        /**
         * Defaults to -1, while threshold defaults to 0; the two fields are independent.
         */
        private int interruptThreadThreshold = -1;

        public int getThreshold() {
            return this.threshold;
        }

        public void setThreshold(int threshold) {
            this.threshold = threshold;
        }

        public int getInterruptThreadThreshold() {
            return this.interruptThreadThreshold;
        }

        public void setInterruptThreadThreshold(int interruptThreadThreshold) {
            this.interruptThreadThreshold = interruptThreadThreshold;
        }
    }

    /**
     * Static resource cache of the context.
     */
    public static class Resource {

        /**
         * Caching is allowed by default. cacheTtl is a Duration left null until set, and it binds
         * from text such as 5s.
         */
        private boolean allowCaching = true;
        private Duration cacheTtl;

        public boolean isAllowCaching() {
            return this.allowCaching;
        }

        public void setAllowCaching(boolean allowCaching) {
            this.allowCaching = allowCaching;
        }

        public Duration getCacheTtl() {
            return this.cacheTtl;
        }

        public void setCacheTtl(Duration cacheTtl) {
            this.cacheTtl = cacheTtl;
        }
    }

    /**
     * Error pages rendered as JSON.
     */
    public static class JsonErrorReportValveConf {

        /**
         * Off by default.
         */
        private boolean enabled = false;

        public boolean isEnabled() {
            return this.enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Error report valve with its own report and server info flags.
     */
    public static class ErrorReportValveConf {

        /**
         * Off by default. showReport and showServerInfo default to true and keep those values
         * whether or not the valve is enabled.
         */
        private boolean enabled = false;
        private boolean showReport = true;
        private boolean showServerInfo = true;

        public boolean isEnabled() {
            return this.enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isShowReport() {
            return this.showReport;
        }

        public void setShowReport(boolean showReport) {
            this.showReport = showReport;
        }

        public boolean isShowServerInfo() {
            return this.showServerInfo;
        }

        public void setShowServerInfo(boolean showServerInfo) {
            this.showServerInfo = showServerInfo;
        }
    }

    /**
     * Class name of an error report valve of the application's own.
     */
    public static class CustomizedErrorReportValveConf {

        /**
         * A class name held as text and null until set; it is neither loaded nor checked here.
         */
        private String type;

        public String getType() {
            return this.type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Start-up check of the OS user and umask; off by default, as it refuses to start as root.
     */
    public static class SecurityListenerConf {

        private boolean enabled = false;
        /**
         * removeRootUser defaults to false; minimumUmask and checkedOsUsers are text left null
         * until set.
         */
        private boolean removeRootUser = false;
        private String minimumUmask;
        private String checkedOsUsers;

        public boolean isEnabled() {
            return this.enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isRemoveRootUser() {
            return this.removeRootUser;
        }

        public void setRemoveRootUser(boolean removeRootUser) {
            this.removeRootUser = removeRootUser;
        }

        public String getMinimumUmask() {
            return this.minimumUmask;
        }

        public void setMinimumUmask(String minimumUmask) {
            this.minimumUmask = minimumUmask;
        }

        public String getCheckedOsUsers() {
            return this.checkedOsUsers;
        }

        public void setCheckedOsUsers(String checkedOsUsers) {
            this.checkedOsUsers = checkedOsUsers;
        }
    }

    /**
     * Whether the server registers its MBeans.
     */
    public static class Mbeanregistry {

        /**
         * Off by default.
         */
        private boolean enabled = false;

        public boolean isEnabled() {
            return this.enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Whether the monitor shows the server info gauges.
     */
    public static class ActuatorMonitor {

        /**
         * Off by default.
         */
        private boolean showServerInfo = false;

        public boolean isShowServerInfo() {
            return this.showServerInfo;
        }

        public void setShowServerInfo(boolean showServerInfo) {
            this.showServerInfo = showServerInfo;
        }
    }
}
