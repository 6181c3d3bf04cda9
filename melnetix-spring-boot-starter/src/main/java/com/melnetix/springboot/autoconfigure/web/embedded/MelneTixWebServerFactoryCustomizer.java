/*
 * Turns the bound server settings into changes on the embedded web server factory before the
 * server is built. customize reads each setting through a PropertyMapper and, when its guard
 * passes, either sets it on the factory directly or registers a callback for the factory to run
 * later: a connector customizer, a context customizer, or a context lifecycle listener. Many
 * connector callbacks act only when the connector's protocol handler is of the class that has the
 * setter. Thread limits are passed through the license provider, both when the connector is
 * customized and again on each license event. The ServerProperties instance is the source of every
 * setting and is also handed to the factory as the last step.
 */
package com.melnetix.springboot.autoconfigure.web.embedded;

import com.tongtech.commons.license.DefaultHandler;
import com.tongtech.commons.license.LicenseSDKProvider;
import com.melnetix.connector.AbstractProtocol;
import com.melnetix.connector.ProtocolHandler;
import com.melnetix.connector.UpgradeProtocol;
import com.melnetix.connector.http11.AbstractHttp11Protocol;
import com.melnetix.connector.http11.Http11NioProtocol;
import com.melnetix.connector.http2.Http2Protocol;
import com.melnetix.container.core.StandardHost;
import com.melnetix.container.security.SecurityListener;
import com.melnetix.container.valves.AbstractAccessLogValve;
import com.melnetix.container.valves.AccessLogValve;
import com.melnetix.container.valves.ErrorReportValve;
import com.melnetix.container.valves.ExtendedAccessLogValve;
import com.melnetix.container.valves.JsonErrorReportValve;
import com.melnetix.container.valves.RemoteIpValve;
import com.melnetix.container.valves.SemaphoreValve;
import com.melnetix.container.valves.StuckThreadDetectionValve;
import com.melnetix.springboot.autoconfigure.web.ServerProperties;
import com.melnetix.springboot.autoconfigure.web.MelneTixConfig;
import com.melnetix.springboot.autoconfigure.web.properties.AuditLog;
import com.melnetix.springboot.autoconfigure.web.properties.RemoteFilter;
import com.melnetix.springboot.autoconfigure.web.properties.RemoteFilterConfigBean;
import com.melnetix.springboot.autoconfigure.web.properties.SocketConfigBean;
import com.melnetix.springboot.web.embedded.melnetix.ConfigurableMelneTixWebServerFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.function.ObjIntConsumer;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.autoconfigure.web.ErrorProperties;
import org.springframework.boot.cloud.CloudPlatform;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;
import org.springframework.util.unit.DataSize;

/**
 * A {@link WebServerFactoryCustomizer} that can be used to configure common MelneTix features.
 */
@SuppressWarnings("deprecation")
public class MelneTixWebServerFactoryCustomizer
    implements WebServerFactoryCustomizer<ConfigurableMelneTixWebServerFactory>, Ordered {
  /**
   * Read only when deducing whether forwarded headers are in use, to detect the active cloud
   * platform.
   */
  private final Environment environment;
  /**
   * Source of every setting applied here; customize passes this same object on to the factory at
   * the end.
   */
  private final ServerProperties serverProperties;

  /**
   * Order value of this instance.
   */
  static final int ORDER = 0;

  /**
   * Shared by the error-valve, access-log and license-listener paths for warnings and trace
   * output.
   */
  private static final Log logger = LogFactory.getLog(MelneTixWebServerFactoryCustomizer.class);

  /**
   * Only stores its arguments; nothing is read from them until customize runs.
   */
  public MelneTixWebServerFactoryCustomizer(Environment environment, ServerProperties serverProperties) {
    this.environment = environment;
    this.serverProperties = serverProperties;
  }

  private static boolean isIncludeStacktraceNever(ErrorProperties error) {
    try {
      Field includeStacktrace = error.getClass().getDeclaredField("includeStacktrace");
      includeStacktrace.setAccessible(true);
      Object value = includeStacktrace.get(error);
      return value.toString().equals("NEVER");
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public int getOrder() {
    // Returns the fixed value 0, which is where this customizer sits among other ordered
    // customizers.
    return ORDER;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void customize(ConfigurableMelneTixWebServerFactory factory) {
    // Each mapping below runs right away; most only add callbacks, so their effect appears when
    // the factory later creates connectors and contexts.
    MelneTixConfig melneTixConfig = this.serverProperties.getMelnetix();
    PropertyMapper propertyMapper = PropertyMapper.get();

    // Has no whenNonNull guard, so whatever the getter returns is passed to the factory.
    propertyMapper.from(melneTixConfig::getNotAllowHttpMethods)
        .to(factory::setNotAllowHttpMethods);
    propertyMapper.from(melneTixConfig::getBasedir).whenNonNull().to(factory::setBaseDirectory);
    // Keeps only whole seconds, so PT10S gives 10 and PT1.5S gives 1.
    propertyMapper.from(melneTixConfig::getBackgroundProcessorDelay).whenNonNull().as(Duration::getSeconds)
        .as(Long::intValue).to(factory::setBackgroundProcessorDelay);

    // Runs before the stuck-thread step near the end of this method, so the remote IP valve is
    // registered with the engine first.
    customizeRemoteIpValve(factory);

    // Zero and negative values skip the setting and leave the connector's own default; for max
    // threads that default still goes through the licence limit.
    propertyMapper.from(melneTixConfig::getMaxQueueSize).when(this::isPositive)
        .to((maxQueueSize) -> customizeMaxQueueSize(factory, maxQueueSize));
    propertyMapper.from(melneTixConfig::getMaxThreads)
        .to((maxThreads) -> customizeMaxThreads(factory, maxThreads));
    propertyMapper.from(melneTixConfig::getMinSpareThreads).when(this::isPositive)
        .to((minSpareThreads) -> customizeMinThreads(factory, minSpareThreads));
    propertyMapper.from(melneTixConfig::getMaxQueueCapacity).when(this::isPositive)
        .to((maxQueueCapacity) -> customizeMaxQueueCapacity(factory, maxQueueCapacity));
    // Header size comes from the top-level server settings rather than the server-specific block,
    // and must be non-null and above zero to be applied.
    propertyMapper.from(serverProperties::getMaxHttpHeaderSize).whenNonNull().when(this::isPositive)
        .to((maxHttpHeaderSize) -> customizeMaxHttpHeaderSize(factory, maxHttpHeaderSize));
    propertyMapper.from(melneTixConfig::getMaxConnections).when(this::isPositive)
        .to((maxConnections) -> customizeMaxConnections(factory, maxConnections));
    // The text is parsed as a Spring DataSize and turned into bytes, for example "2MB" gives
    // 2097152; only positive results reach the connector.
    propertyMapper.from(serverProperties.getMelnetix().getMaxSavePostSize()).whenNonNull().as(DataSize::parse)
        .asInt(DataSize::toBytes).when(this::isPositive)
        .to(maxSavePostSize -> customizeMaxSavePostSize(factory, maxSavePostSize));
    // The guard rejects only zero, so a negative byte count still reaches setMaxPostSize on the
    // connector.
    propertyMapper.from(melneTixConfig::getMaxHttpPostSize).as(DataSize::parse).asInt(DataSize::toBytes)
        .when((maxHttpPostSize) -> maxHttpPostSize != 0)
        .to((maxHttpPostSize) -> customizeMaxHttpPostSize(factory, maxHttpPostSize));
    // As with the post size, only zero is filtered out; any other count, negative included, is set
    // on the connector.
    propertyMapper.from(melneTixConfig::getMaxParameterCount)
        .when((maxParameterCount) -> maxParameterCount != 0).to((maxParameterCount) ->
        customizeMaxParameterCount(factory, maxParameterCount));
    // Unlike the save-post size there is no positivity check, so zero and negative byte counts are
    // passed to the protocol.
    propertyMapper.from(melneTixConfig::getMaxSwallowSize).whenNonNull().as(DataSize::parse).asInt(DataSize::toBytes)
        .to((maxSwallowSize) -> customizeMaxSwallowSize(factory, maxSwallowSize));
    // Passed as a raw number with no unit parsing, unlike the byte sizes above.
    propertyMapper.from(melneTixConfig::getMaxTrailerSize).whenNonNull()
        .to((maxTrailerSize) -> customizeMaxTrailerSize(factory, maxTrailerSize));
    // This and the post-size mapping above both call setMaxPostSize on the connector, so when both
    // are set this one wins. It has no default, so that the post size alone takes effect.
    propertyMapper.from(melneTixConfig::getMaxHttpFormPostSize)
        .when((maxHttpFormPostSize) -> maxHttpFormPostSize != 0)
        .to((maxHttpFormPostSize) -> customizeMaxHttpFormPostSize(factory, maxHttpFormPostSize));
    propertyMapper.from(melneTixConfig::getUriEncoding).whenNonNull().to(factory::setUriEncoding);

    // The duration becomes milliseconds in customizeConnectionTimeout, so PT20S is applied as
    // 20000.
    propertyMapper.from(melneTixConfig::getConnectionTimeout).whenNonNull()
        .to((connectionTimeout) -> customizeConnectionTimeout(factory, connectionTimeout));
    propertyMapper.from(melneTixConfig::getAcceptCount).when(this::isPositive)
        .to((acceptCount) -> customizeAcceptCount(factory, acceptCount));
    // No guard on the value, so zero is applied as well.
    propertyMapper.from(melneTixConfig::getProcessorCache)
        .to((processorCache) -> customizeProcessorCache(factory, processorCache));
    propertyMapper.from(melneTixConfig::getKeepAliveTimeout).whenNonNull()
        .to((keepAliveTimeout) -> customizeKeepAliveTimeout(factory, keepAliveTimeout));
    // Any value is passed on, including zero and negatives; it only takes effect on HTTP/1.1
    // protocol handlers.
    propertyMapper.from(melneTixConfig::getMaxKeepAliveRequests)
        .to((maxKeepAliveRequests) -> customizeMaxKeepAliveRequests(factory, maxKeepAliveRequests));

    // The configured characters are joined into one string, and an empty list yields empty text,
    // which whenHasText drops.
    propertyMapper.from(this.serverProperties.getMelnetix()::getRelaxedPathChars).as(this::joinCharacters)
        .whenHasText().to((relaxedChars) -> customizeRelaxedPathChars(factory, relaxedChars));
    propertyMapper.from(this.serverProperties.getMelnetix()::getRelaxedQueryChars).as(this::joinCharacters)
        .whenHasText().to((relaxedChars) -> customizeRelaxedQueryChars(factory, relaxedChars));

    // The access log valve is built only when logging is switched on; with it off, no valve is
    // added.
    propertyMapper.from(melneTixConfig::getAccesslog).when(MelneTixConfig.Accesslog::isEnabled)
        .to((accessLogCfg) -> customizeAccessLog(factory, accessLogCfg));

    propertyMapper.from(melneTixConfig::getAsyncTimeout).whenNonNull()
        .to((asyncTimeout) -> customizeAsyncTimeout(factory, asyncTimeout));
    // The audit log is tied to the context lifecycle only when its enable flag returns true.
    propertyMapper.from(melneTixConfig::getAuditLog).when(AuditLog::getEnable)
        .to((auditLog) -> customizeAuditLog(factory, auditLog));

    propertyMapper.from(melneTixConfig::getConnectionLinger).whenNonNull()
        .to((connectionLinger) -> customizeConnectionLinger(factory,
            connectionLinger));
    // Applied only when upload timeouts are not disabled and the duration is non-null;
    // customizeConnectionUploadTimeout then also clears the disable flag on the protocol.
    propertyMapper.from(melneTixConfig::getConnectionUploadTimeout).when((duration) ->
        !melneTixConfig.getDisableUploadTimeout()).when(Objects::nonNull).
        to((connectionUploadTimeout) ->
            customizeConnectionUploadTimeout(factory, connectionUploadTimeout));
    propertyMapper.from(melneTixConfig::getDiscardFacades).whenNonNull()
        .to((discardFacades) -> customizeDiscardFacades(factory, discardFacades));
    // Reads the doc base path at once, not through a supplier, and sets both the factory's
    // document root and each context's doc base.
    propertyMapper.from(melneTixConfig.getDocBasePath()).whenNonNull().to((docBasePath) ->
        customizeDocBase(factory, docBasePath));
    // No guard, so the lookup flag is always applied to connectors.
    propertyMapper.from(melneTixConfig::getEnableLookups).to((enableLookups) ->
        customizeEnableLookups(factory, enableLookups));

    propertyMapper.from(melneTixConfig::getEncodedSolidusHandling).whenNonNull()
        .to((encodedSolidusHandling) -> customizeEncodedSolidusHandling(factory,
            encodedSolidusHandling));
    propertyMapper.from(melneTixConfig::getMaxCookieCount).whenNonNull()
        .to((maxCookieCount) -> customizeMaxCookieCount(factory,
            maxCookieCount));

    propertyMapper.from(melneTixConfig::getRestrictedUserAgents).whenNonNull()
        .to((restrictedUserAgents) -> customizeRestrictedUserAgents(factory,
            restrictedUserAgents));

    propertyMapper.from(melneTixConfig::getTcpNoDelay).whenNonNull()
        .to((tcpNoDelay) -> customizeTcpNoDelay(factory, tcpNoDelay));

    propertyMapper.from(melneTixConfig::getThrowOnFailure).whenNonNull()
        .to((throwOnFailure) -> customizeThrowOnFailure(factory, throwOnFailure));

    propertyMapper.from(melneTixConfig::getUseKeepAliveResponseHeader).whenNonNull()
        .to((useKeepAliveResponseHeader) -> customizeUseKeepAliveResponseHeader(factory, useKeepAliveResponseHeader));

    // The remote filter settings are read at once and handed to the factory as a new bean only
    // when the filter is enabled.
    propertyMapper.from(melneTixConfig.getFilter().getRemote()).when(RemoteFilter::isEnabled)
        .to((remoteFilter) -> customizeRemoteFilter(factory, remoteFilter));
    propertyMapper.from(melneTixConfig::getSelectorTimeout).whenNonNull()
        .to((selectorTimeout) -> customizeSelectorTimeout(factory, selectorTimeout));
    // The mapped config is not passed on; customizeSemaphore reads the same settings again from
    // serverProperties.
    propertyMapper.from(melneTixConfig::getSemaphore).when(MelneTixConfig.SemaphoreConf::isEnabled)
        .to((enabled)-> customizeSemaphore(factory));

    // Unguarded, so the socket customizer is always registered and fills its built-in values for
    // any socket field left null.
    propertyMapper.from(melneTixConfig::getSocket).to((socket)-> customizeSocket(factory,socket));

    // A threshold of zero is checked inside customizeStuckThreadDetectionValue and adds no valve.
    propertyMapper.from(melneTixConfig::getStuckThreadDetection).whenNonNull()
        .to((stuckThreadDetection) -> customizeStuckThreadDetectionValue(factory, stuckThreadDetection));

    // These three steps run on every call, whatever the settings above contain; each decides for
    // itself from the settings what to add.
    customizeStaticResources(factory);
    customizeErrorReportValve(factory);
    customizeSecurityListener(factory);
    // Handed over last, after every callback above has been registered with the factory.
    factory.setServerProperties(this.serverProperties);
  }

  private void customizeStuckThreadDetectionValue(ConfigurableMelneTixWebServerFactory factory,
                                                  MelneTixConfig.StuckThreadDetectionConf stuckThreadDetection) {
    // A zero threshold means no stuck-thread valve is added; any other value, negative included,
    // creates one with both thresholds copied over.
    if (stuckThreadDetection.getThreshold() != 0) {
      StuckThreadDetectionValve value = new StuckThreadDetectionValve();
      value.setThreshold(stuckThreadDetection.getThreshold());
      value.setInterruptThreadThreshold(stuckThreadDetection.getInterruptThreadThreshold());
      // Added as an engine valve, so it sees requests for every host and context under the engine.
      factory.addEngineValves(value);
    }
  }

  /**
   * Each setting becomes a "socket."-prefixed string property on the connector; a null field is
   * skipped unless a built-in value is listed for it here.
   */
  private void customizeSocket(ConfigurableMelneTixWebServerFactory factory, SocketConfigBean socket) {
    // The whole block runs once for each connector the factory customizes, so every connector gets
    // the same socket properties.
    factory.addConnectorCustomizers((connector) -> {

      if(socket.getDirectBuffer()!=null){
        connector.setProperty("socket.directBuffer",socket.getDirectBuffer().toString());
      }else{
        // With no setting, direct buffers are switched on rather than left to the connector's own
        // value.
        connector.setProperty("socket.directBuffer","true");
      }
      if(socket.getDirectSslBuffer()!=null){
        connector.setProperty("socket.directSslBuffer",socket.getDirectSslBuffer().toString());
      }
      if(socket.getRxBufSize()!=null){
        connector.setProperty("socket.rxBufSize",socket.getRxBufSize().toString());
      }
      if(socket.getTxBufSize()!=null){
        connector.setProperty("socket.txBufSize",socket.getTxBufSize().toString());
      }
      if(socket.getAppReadBufSize()!=null){
        connector.setProperty("socket.appReadBufSize",socket.getAppReadBufSize().toString());
      }
      if(socket.getAppWriteBufSize()!=null){
        connector.setProperty("socket.appWriteBufSize",socket.getAppWriteBufSize().toString());
      }
      if(socket.getBufferPool()!=null){
        connector.setProperty("socket.bufferPool",socket.getBufferPool().toString());
      }

      if(socket.getBufferPoolSize()!=null){
        connector.setProperty("socket.bufferPoolSize",socket.getBufferPoolSize().toString());
      }

      if(socket.getProcessorCache()!=null){
        connector.setProperty("socket.processorCache",socket.getProcessorCache().toString());
      }else{
        // The processor, key and event caches each fall back to 15000 when unset.
        connector.setProperty("socket.processorCache","15000");
      }

      if(socket.getKeyCache()!=null){
        connector.setProperty("socket.keyCache",socket.getKeyCache().toString());
      }else{
        connector.setProperty("socket.keyCache","15000");
      }
      if(socket.getEventCache()!=null){
        connector.setProperty("socket.eventCache",socket.getEventCache().toString());
      }else{
        connector.setProperty("socket.eventCache","15000");
      }
      if(socket.getTcpNoDelay()!=null){
        connector.setProperty("socket.tcpNoDelay",socket.getTcpNoDelay().toString());
      }
      if(socket.getSoKeepAlive()!=null){
        connector.setProperty("socket.soKeepAlive",socket.getSoKeepAlive().toString());
      }
      if(socket.getOoBInline()!=null){
        connector.setProperty("socket.ooBInline",socket.getOoBInline().toString());
      }
      if(socket.getSoReuseAddress()!=null){
        connector.setProperty("socket.soReuseAddress",socket.getSoReuseAddress().toString());
      }
      if(socket.getSoLingerOn()!=null){
        connector.setProperty("socket.soLingerOn",socket.getSoLingerOn().toString());
      }
      if(socket.getSoLingerTime()!=null){
        connector.setProperty("socket.soLingerTime",socket.getSoLingerTime().toString());
      }
      if(socket.getSoTimeout()!=null){
        connector.setProperty("socket.soTimeout",socket.getSoTimeout().toString());
      }
      if(socket.getPerformanceConnectionTime()!=null){
        connector.setProperty("socket.performanceConnectionTime",socket.getPerformanceConnectionTime().toString());
      }else{
        // The three performance preferences fall back to 0, 1 and 2 in that order when each is
        // unset.
        connector.setProperty("socket.performanceConnectionTime","0");
      }
      if(socket.getPerformanceLatency()!= null){
        connector.setProperty("socket.performanceLatency",socket.getPerformanceLatency().toString());
      }else{
        connector.setProperty("socket.performanceLatency","1");
      }

      if(socket.getPerformanceBandwidth()!=null){
        connector.setProperty("socket.performanceBandwidth",socket.getPerformanceBandwidth().toString());
      }else{
        connector.setProperty("socket.performanceBandwidth","2");
      }
      if(socket.getUnlockTimeout()!=null){
        connector.setProperty("socket.unlockTimeout",socket.getUnlockTimeout().toString());
      }
    });
  }

  /**
   * Builds one semaphore valve from the current semaphore settings and hands it to the factory
   * through setSemaphore, not to a pipeline here.
   */
  private void customizeSemaphore(ConfigurableMelneTixWebServerFactory factory) {

    SemaphoreValve valve =new SemaphoreValve();
    MelneTixConfig melnetix = this.serverProperties.getMelnetix();
    PropertyMapper map = PropertyMapper.get();
    MelneTixConfig.SemaphoreConf semaphoreConfig = melnetix.getSemaphore();
    // Primitives are never null, so all four are always applied.
    map.from(semaphoreConfig.getConcurrency()).to(valve::setConcurrency);
    map.from(semaphoreConfig.isFairness()).to(valve::setFairness);
    map.from(semaphoreConfig.isBlock()).to(valve::setBlock);
    map.from(semaphoreConfig.isInterruptible()).to(valve::setInterruptible);
    factory.setSemaphore(valve);
  }

  /**
   * Applies only to NIO HTTP/1.1 connectors; a connector with any other handler keeps its own
   * selector timeout.
   */
  private void customizeSelectorTimeout(ConfigurableMelneTixWebServerFactory factory, Long selectorTimeout) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if (handler instanceof Http11NioProtocol) {
        Http11NioProtocol protocol = (Http11NioProtocol) handler;
        protocol.setSelectorTimeout(selectorTimeout);
      }
    });
  }

  /**
   * Copies only the non-null allow and deny entries into a new config bean, so unset fields keep
   * the bean's own values, then gives the bean to the factory.
   */
  private void customizeRemoteFilter(ConfigurableMelneTixWebServerFactory factory,RemoteFilter remoteFilter){
    PropertyMapper map = PropertyMapper.get();
    RemoteFilterConfigBean rf = new RemoteFilterConfigBean();
    map.from(remoteFilter.getAllowAddr()).whenNonNull().to(rf::setAllowAddr);
    map.from(remoteFilter.getAllowHost()).whenNonNull().to(rf::setAllowHost);
    map.from(remoteFilter.getDenyAddr()).whenNonNull().to(rf::setDenyAddr);
    map.from(remoteFilter.getDenyStatus()).whenNonNull().to(rf::setDenyStatus);
    map.from(remoteFilter.getDenyHost()).whenNonNull().to(rf::setDenyHost);
    factory.setRemoteFilter(rf);
  }

  /**
   * Picks one error report valve by precedence: the JSON valve if enabled, else the standard valve
   * with its configured flags, else a valve class named in the settings, else a standard valve
   * that shows reports but hides server info.
   */
  private void customizeErrorReportValve(ConfigurableMelneTixWebServerFactory factory){
    boolean jsonErrorReportValveEnabled =
        this.serverProperties.getMelnetix().getJsonErrorReportValve().isEnabled();
    if(jsonErrorReportValveEnabled){
      String errorValveClassName  = "com.melnetix.container.valves.JsonErrorReportValve";
      JsonErrorReportValve valve = new JsonErrorReportValve();
      // The context's parent is cast to StandardHost so that both the host's error valve class
      // name and its pipeline can be set to the same valve.
      factory.addContextCustomizers((context) -> {
        StandardHost host = (StandardHost)context.getParent();
        host.setErrorReportValveClass(errorValveClassName);
        host.getPipeline().addValve(valve);
      });

    }else if(this.serverProperties.getMelnetix().getErrorReportValve().isEnabled()){
      boolean errorReportValveShowReport =
          this.serverProperties.getMelnetix().getErrorReportValve().isShowReport();
      boolean errorReportValveShowServerInfo =
          this.serverProperties.getMelnetix().getErrorReportValve().isShowServerInfo();
      generateErrorReportValve(factory, errorReportValveShowReport, errorReportValveShowServerInfo);
    }else if(!StringUtils.isEmpty(this.serverProperties.getMelnetix().getCustomizedErrorReportValve().getType())){
      String customizedErrorValveType = this.serverProperties.getMelnetix().getCustomizedErrorReportValve().getType();

      try{
        // The named class is loaded and built through its public no-argument constructor; it must
        // extend ErrorReportValve to be used.
        Object customizedErrorValveObj = Class.forName(customizedErrorValveType).getConstructor().newInstance();
        if(customizedErrorValveObj instanceof ErrorReportValve){
          ErrorReportValve customizedErrorValve = (ErrorReportValve)customizedErrorValveObj;
          factory.addContextCustomizers((context) -> {
            StandardHost host = (StandardHost)context.getParent();
            host.setErrorReportValveClass(customizedErrorValveType);
            host.getPipeline().addValve(customizedErrorValve);
          });
        }else{
          // A class of the wrong type is only logged, and no error valve is added by this method.
          logger.warn("customize valve class " + customizedErrorValveType + " is invalid , customized errorValve failed.");
        }
      }catch (Throwable throwable){
        // Any failure to load or construct the class, including errors, is caught and logged with
        // its cause, so startup goes on without this valve.
        logger.warn("class " + customizedErrorValveType + " not exist. customized errorValve failed.", throwable);
      }
    }else {
      // Default when none of the error valve options is chosen: reports shown, server info hidden.
      generateErrorReportValve(factory, true, false);
    }
  }

  /**
   * The host's error valve class is set to the canonical name of the valve built here, so the
   * class name matches the instance added to the pipeline.
   */
  private void generateErrorReportValve(ConfigurableMelneTixWebServerFactory factory, boolean showReport, boolean showServerInfo) {
    ErrorReportValve valve = new ErrorReportValve();
    valve.setShowReport(showReport);
    valve.setShowServerInfo(showServerInfo);
    factory.addContextCustomizers((context) -> {
      StandardHost host = (StandardHost)context.getParent();
      host.setErrorReportValveClass(valve.getClass().getCanonicalName());
      host.getPipeline().addValve(valve);
    });
  }

  private void customizeTcpNoDelay(ConfigurableMelneTixWebServerFactory factory,Boolean tcpNoDelay){
    factory.addConnectorCustomizers((connector)->{
     ProtocolHandler handler = connector.getProtocolHandler();
     // Applies to any handler extending AbstractProtocol; other handlers keep their own Nagle
     // setting.
     if(handler instanceof AbstractProtocol<?>){
       AbstractProtocol<?> protocol=(AbstractProtocol<?>)handler;
       protocol.setTcpNoDelay(tcpNoDelay);
     }
    });
  }

  private void customizeThrowOnFailure(ConfigurableMelneTixWebServerFactory factory,Boolean throwOnFailure){
    factory.addConnectorCustomizers((connector) ->connector.setThrowOnFailure(throwOnFailure));
  }

  /**
   * Applies only to HTTP/1.1 handlers, since the keep-alive response header is set on
   * AbstractHttp11Protocol.
   */
  private void customizeUseKeepAliveResponseHeader(ConfigurableMelneTixWebServerFactory factory,Boolean useKeepAliveResponseHeader){
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if(handler instanceof AbstractHttp11Protocol<?>){
        AbstractHttp11Protocol<?> protocol = (AbstractHttp11Protocol<?>)handler;
        protocol.setUseKeepAliveResponseHeader(useKeepAliveResponseHeader);
      }
    });
  }



  /**
   * The user-agent value is passed to HTTP/1.1 handlers as given.
   */
  private void customizeRestrictedUserAgents(ConfigurableMelneTixWebServerFactory factory, String restrictedUserAgents){
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if(handler instanceof AbstractHttp11Protocol<?>){
        AbstractHttp11Protocol<?> protocol = (AbstractHttp11Protocol<?>)handler;
        protocol.setRestrictedUserAgents(restrictedUserAgents);
      }
    });
  }

  private void customizeRejectIllegalHeader(ConfigurableMelneTixWebServerFactory factory, Boolean rejectIllegalHeader){
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if(handler instanceof AbstractHttp11Protocol<?>){
        AbstractHttp11Protocol<?> protocol = (AbstractHttp11Protocol<?>)handler;
        protocol.setRejectIllegalHeader(rejectIllegalHeader);
      }
    });
  }


  /**
   * The handling mode string is passed to the connector as it is; this code does no checking of
   * its value.
   */
  private void customizeEncodedSolidusHandling(ConfigurableMelneTixWebServerFactory factory, String encodedSolidusHandling){
    factory.addConnectorCustomizers((connector) -> connector.setEncodedSolidusHandling(encodedSolidusHandling));
  }

  private void customizeMaxCookieCount(ConfigurableMelneTixWebServerFactory factory, Integer maxCookieCount){
    factory.addConnectorCustomizers((connector) -> connector.setMaxCookieCount(maxCookieCount));
  }


  private void customizeEnableLookups(ConfigurableMelneTixWebServerFactory factory, boolean enableLookups) {
    factory.addConnectorCustomizers((connector) -> connector.setEnableLookups(enableLookups));
  }

  /**
   * Both the factory's document root and each context's doc base get the same path, so the two
   * agree.
   */
  private void customizeDocBase(ConfigurableMelneTixWebServerFactory factory, String docBasePath) {
    factory.setDocumentRoot(new File(docBasePath));
    factory.addContextCustomizers((context) -> context.setDocBase(docBasePath));
  }

  private void customizeDiscardFacades(ConfigurableMelneTixWebServerFactory factory, Boolean discardFacades) {
    factory.addConnectorCustomizers((connector -> connector.setDiscardFacades(discardFacades)));
  }

  /**
   * The millisecond count is cast to int, so PT5M becomes 300000; the disable flag is cleared in
   * the same step so the timeout is used.
   */
  private void customizeConnectionUploadTimeout(ConfigurableMelneTixWebServerFactory factory, Duration connectionUploadTimeout) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if (handler instanceof AbstractHttp11Protocol<?>) {
        AbstractHttp11Protocol<?> protocol = (AbstractHttp11Protocol<?>) handler;
        protocol.setConnectionUploadTimeout((int) connectionUploadTimeout.toMillis());
        protocol.setDisableUploadTimeout(false);
      }
    });

  }

  private void customizeConnectionLinger(ConfigurableMelneTixWebServerFactory factory, Duration connectionLinger) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if (handler instanceof AbstractProtocol<?>) {
        AbstractProtocol<?> protocol = (AbstractProtocol<?>) handler;
        // The server reads the linger time in seconds, as Socket.setSoLinger does.
        protocol.setConnectionLinger((int) connectionLinger.getSeconds());
      }
    });
  }


  /**
   * The async timeout is set on the connector in milliseconds, so PT30S becomes 30000.
   */
  private void customizeAsyncTimeout(ConfigurableMelneTixWebServerFactory factory, Duration asyncTimeout) {
    factory.addConnectorCustomizers((connector) -> connector.setAsyncTimeout(asyncTimeout.toMillis()));
  }

  /**
   * The audit log writes under the server base directory, and its start and stop follow the
   * context lifecycle.
   */
  private void customizeAuditLog(ConfigurableMelneTixWebServerFactory factory, AuditLog log) {
    log.setTargetDir(this.serverProperties.getMelnetix().getBasedir());
    factory.addContextLifecycleListeners(event -> {
      // Event types are compared case-insensitively: the log starts after the context starts and
      // stops before it is destroyed; other events are ignored.
      if (event.getType().equalsIgnoreCase("after_start")) {
        log.start();
      }
      if (event.getType().equalsIgnoreCase("before_destroy")) {
        log.stop();
      }
    });
  }

  /**
   * Shared guard for the mappings that ignore zero and negative values.
   */
  private boolean isPositive(int value) {
    return value > 0;
  }


  /**
   * Applies only to AbstractProtocol handlers; the value reaches here only when it is above zero.
   */
  private void customizeAcceptCount(ConfigurableMelneTixWebServerFactory factory, int acceptCount) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if (handler instanceof AbstractProtocol<?>) {
        AbstractProtocol<?> protocol = (AbstractProtocol<?>) handler;
        protocol.setAcceptCount(acceptCount);
      }
    });
  }


  private void customizeProcessorCache(ConfigurableMelneTixWebServerFactory factory, int processorCache) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if (handler instanceof AbstractProtocol) {
        AbstractProtocol protocol = (AbstractProtocol) handler;
        protocol.setProcessorCache(processorCache);
      }
    });
  }


  /**
   * The same timeout is set on each HTTP/2 upgrade protocol in milliseconds as a long, and on the
   * main handler cast to int; PT20S gives 20000 for both.
   */
  private void customizeKeepAliveTimeout(ConfigurableMelneTixWebServerFactory factory, Duration keepAliveTimeout) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      for (UpgradeProtocol upgradeProtocol : handler.findUpgradeProtocols()) {
        if (upgradeProtocol instanceof Http2Protocol) {
          Http2Protocol http2Protocol = (Http2Protocol) upgradeProtocol;
          http2Protocol.setKeepAliveTimeout(keepAliveTimeout.toMillis());
        }
      }
      if (handler instanceof AbstractProtocol<?>) {
        AbstractProtocol<?> protocol = (AbstractProtocol<?>) handler;
        protocol.setKeepAliveTimeout((int) keepAliveTimeout.toMillis());
      }
    });
  }

  /**
   * A RemoteIpValve is added when either header name has text or forwarded headers are in use;
   * otherwise no valve is created.
   */
  private void customizeRemoteIpValve(ConfigurableMelneTixWebServerFactory factory) {
    MelneTixConfig.Remoteip remoteIpProperties = this.serverProperties.getMelnetix().getRemoteip();
    String protocolHeader = remoteIpProperties.getProtocolHeader();
    String remoteIpHeader = remoteIpProperties.getRemoteIpHeader();
    if (StringUtils.hasText(protocolHeader) || StringUtils.hasText(remoteIpHeader)
        || getOrDeduceUseForwardHeaders()) {
      RemoteIpValve valve = new RemoteIpValve();
      valve.setProtocolHeader(
          StringUtils.hasLength(protocolHeader) ? protocolHeader : "X-Forwarded-Proto");
      if (StringUtils.hasLength(remoteIpHeader)) {
        valve.setRemoteIpHeader(remoteIpHeader);
      }
      // The proxy patterns and the port and https-value settings are passed as they are, with no
      // check here.
      valve.setTrustedProxies(remoteIpProperties.getTrustedProxies());
      valve.setInternalProxies(remoteIpProperties.getInternalProxies());
      try {
        valve.setHostHeader(remoteIpProperties.getHostHeader());
      } catch (NoSuchMethodError ex) {
        // setHostHeader may be missing in the container in use
      }
      valve.setPortHeader(remoteIpProperties.getPortHeader());
      valve.setProtocolHeaderHttpsValue(remoteIpProperties.getProtocolHeaderHttpsValue());
      // Added to the engine so client address and scheme are rewritten before host and context
      // valves see the request.
      factory.addEngineValves(valve);
    }
  }

  private void customizeMaxKeepAliveRequests(ConfigurableMelneTixWebServerFactory factory, int maxKeepAliveRequests) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if (handler instanceof AbstractHttp11Protocol<?>) {
        AbstractHttp11Protocol<?> protocol = (AbstractHttp11Protocol<?>) handler;
        protocol.setMaxKeepAliveRequests(maxKeepAliveRequests);
      }
    });
  }


  /**
   * The duration is turned into milliseconds and cast to int before it is set on the protocol.
   */
  private void customizeConnectionTimeout(ConfigurableMelneTixWebServerFactory factory, Duration connectionTimeout) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if (handler instanceof AbstractProtocol<?>) {
        AbstractProtocol<?> protocol = (AbstractProtocol<?>) handler;
        protocol.setConnectionTimeout((int) connectionTimeout.toMillis());
      }
    });
  }


  private void customizeRelaxedPathChars(ConfigurableMelneTixWebServerFactory factory, String relaxedChars) {
    factory.addConnectorCustomizers((connector) -> connector.setProperty("relaxedPathChars", relaxedChars));
  }


  private void customizeRelaxedQueryChars(ConfigurableMelneTixWebServerFactory factory, String relaxedChars) {
    factory.addConnectorCustomizers((connector) -> connector.setProperty("relaxedQueryChars", relaxedChars));
  }


  /**
   * Joins the characters in list order with no separator, so ['|', '{'] becomes "|{" and an empty
   * list becomes empty text.
   */
  private String joinCharacters(List<Character> content) {
    return content.stream().map(String::valueOf).collect(Collectors.joining());
  }

  /**
   * With no strategy set, the answer comes from the cloud platform detected in the environment,
   * and false if none is found; with a strategy set, only NATIVE yields true.
   */
  private boolean getOrDeduceUseForwardHeaders() {
    if (this.serverProperties.getForwardHeadersStrategy() == null) {
      CloudPlatform platform = CloudPlatform.getActive(this.environment);
      return (platform != null) && platform.isUsingForwardHeaders();
    }
    return this.serverProperties.getForwardHeadersStrategy()
        .equals(ServerProperties.ForwardHeadersStrategy.NATIVE);
  }


  /**
   * Only NIO HTTP/1.1 handlers receive this setting; the maxQueueCapacity path writes the same
   * queue size for any AbstractProtocol.
   */
  private void customizeMaxQueueSize(ConfigurableMelneTixWebServerFactory factory, Integer maxQueueSize) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if (handler instanceof Http11NioProtocol) {
        Http11NioProtocol protocol = (Http11NioProtocol) handler;
        protocol.setMaxQueueSize(maxQueueSize);
      }
    });
  }


  /**
   * Sets max threads limited by the license and re-applies the limit whenever the license state changes.
   */
  private void customizeMaxThreads(ConfigurableMelneTixWebServerFactory factory, int configuredMaxThreads) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if (handler instanceof AbstractProtocol) {
        AbstractProtocol protocol = (AbstractProtocol) handler;

        // The configured value, or the connector's own maximum when it is not positive, is never
        // applied as-is; it is first passed through the license limit, and that result is what
        // the connector starts with.
        int maxThreads = configuredMaxThreads > 0 ? configuredMaxThreads : protocol.getMaxThreads();
        // The license provider turns the requested count into the count that is applied; for
        // example a configured 200 is set as whatever getLimitThreadsByLicense(200) returns.
        int targetThread = LicenseSDKProvider.getLimitThreadsByLicense(maxThreads);
        protocol.setMaxThreads(targetThread);

        // One listener is registered per customized connector and keeps a reference to that
        // connector's protocol for later updates.
        LicenseSDKProvider.registerLicenseValidListener(new DefaultHandler() {
          private void onChangeMaxThreads() {
            // While the license provider reports a thread limit, the maximum is set to a fixed 5;
            // otherwise it is recomputed from the captured pre-license value, not from the current
            // one.
            if (LicenseSDKProvider.isLimitThreadsByLicense()) {
              protocol.setMaxThreads(5);
            } else {
              int targetThread = LicenseSDKProvider.getLimitThreadsByLicense(maxThreads);
              if (logger.isTraceEnabled()) {
                logger.trace("Dynamic loading license file support for number of maxThreads turning. " + "current : " + protocol.getMaxThreads() + " change to: " + targetThread);
              }
              protocol.setMaxThreads(targetThread);
            }
          }

          // All five license callbacks share one handler, so success, near expiry, expiry, and
          // instance-limit events all recompute the thread maximum.
          @Override
          public void doSuccess(int traceCode, String msg) {
            onChangeMaxThreads();
          }

          @Override
          public void doNearExpired(int remainingDays, String msg) {
            onChangeMaxThreads();
          }

          @Override
          public void doExpiredLessBufDay(int remainingDays, String msg) {
            onChangeMaxThreads();
          }

          @Override
          public void doInstanceOverThanLimit(int limitNode, String msg, boolean isFailFast) {
            onChangeMaxThreads();
          }

          @Override
          public void doInstanceClosedLimit(int remainingDays, String msg) {
            onChangeMaxThreads();
          }
        });
      }
    });
  }

  /**
   * Adds a SecurityListener to each context only when enabled; a non-empty umask and user list
   * override the listener's defaults.
   */
  private void customizeSecurityListener(ConfigurableMelneTixWebServerFactory factory) {
    boolean securityEnabled =
        this.serverProperties.getMelnetix().getSecurityListener().isEnabled();
    boolean removeRootUser =
        this.serverProperties.getMelnetix().getSecurityListener().isRemoveRootUser();
    String minimumUmask =
        this.serverProperties.getMelnetix().getSecurityListener().getMinimumUmask();
    String checkedOsUsers =
        this.serverProperties.getMelnetix().getSecurityListener().getCheckedOsUsers();
    if(securityEnabled){
      SecurityListener securityListener = new SecurityListener();
      if(!StringUtils.isEmpty(minimumUmask)){
        securityListener.setMinimumUmask(minimumUmask);
      }

      // When root removal is requested, the checked users are first set to an empty string; a
      // non-empty checkedOsUsers below then replaces it, so an explicit list takes precedence.
      if(removeRootUser){
        securityListener.setCheckedOsUsers("");
      }

      if(!StringUtils.isEmpty(checkedOsUsers)){
        securityListener.setCheckedOsUsers(checkedOsUsers);
      }

      factory.addContextLifecycleListeners(securityListener);
    }
  }

  /**
   * Mirrors the max-threads path for the minimum spare threads: the positive value is run through
   * the license limit and reapplied on each license event.
   */
  private void customizeMinThreads(ConfigurableMelneTixWebServerFactory factory, int minSpareThreads) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if (handler instanceof AbstractProtocol) {
        AbstractProtocol protocol = (AbstractProtocol) handler;
        int targetThread = LicenseSDKProvider.getLimitThreadsByLicense(minSpareThreads);
        protocol.setMinSpareThreads(targetThread);

        LicenseSDKProvider.registerLicenseValidListener(new DefaultHandler() {
          private void onChangeMinSpareThreads() {
            // Under the license limit the minimum is fixed at 5; otherwise the original configured
            // value is run through the license provider again.
            if (LicenseSDKProvider.isLimitThreadsByLicense()) {
              protocol.setMinSpareThreads(5);
            } else {
              int targetThread = LicenseSDKProvider.getLimitThreadsByLicense(minSpareThreads);
              if (logger.isTraceEnabled()) {
                logger.trace("Dynamic loading license file support for number of maxThreads turning. " +
                    "current : " + protocol.getMinSpareThreads() + " change to: " + targetThread);
              }
              protocol.setMinSpareThreads(targetThread);
            }
          }

          @Override
          public void doSuccess(int traceCode, String msg) {
            onChangeMinSpareThreads();
          }

          @Override
          public void doNearExpired(int remainingDays, String msg) {
            onChangeMinSpareThreads();
          }

          @Override
          public void doExpiredLessBufDay(int remainingDays, String msg) {
            onChangeMinSpareThreads();
          }

          @Override
          public void doInstanceOverThanLimit(int limitNode, String msg, boolean isFailFast) {
            onChangeMinSpareThreads();
          }

          @Override
          public void doInstanceClosedLimit(int remainingDays, String msg) {
            onChangeMinSpareThreads();
          }
        });
      }
    });

  }

  private void customizeMaxQueueCapacity(ConfigurableMelneTixWebServerFactory factory, int maxQueueCapacity) {
    // Delegates to customizeHandler, so any AbstractProtocol handler gets this queue size.
    customizeHandler(factory, maxQueueCapacity, AbstractProtocol.class, AbstractProtocol::setMaxQueueSize);
  }

  /**
   * Generic helper: the callback runs only when the handler's runtime class is the given type or a
   * subtype, and then gets the handler cast to that type with the value.
   */
  @SuppressWarnings("unchecked")
  private <T extends ProtocolHandler> void customizeHandler(ConfigurableMelneTixWebServerFactory factory, int value,
                                                            Class<T> type, ObjIntConsumer<T> consumer) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if (type.isAssignableFrom(handler.getClass())) {
        consumer.accept(type.cast(handler), value);
      }
    });
  }

  /**
   * Only values above zero reach here; the setting is applied to AbstractProtocol handlers.
   */
  private void customizeMaxConnections(ConfigurableMelneTixWebServerFactory factory, int maxConnections) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if (handler instanceof AbstractProtocol<?>) {
        AbstractProtocol<?> protocol = (AbstractProtocol<?>) handler;
        protocol.setMaxConnections(maxConnections);
      }
    });
  }

  private void customizeMaxHttpHeaderSize(ConfigurableMelneTixWebServerFactory factory, int maxHttpHeaderSize) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if (handler instanceof AbstractHttp11Protocol) {
        AbstractHttp11Protocol protocol = (AbstractHttp11Protocol) handler;
        protocol.setMaxHttpHeaderSize(maxHttpHeaderSize);
      }
    });
  }

  /**
   * Set on the connector itself, so it applies whatever protocol handler the connector uses.
   */
  private void customizeMaxParameterCount(ConfigurableMelneTixWebServerFactory factory, int maxParameterCount) {
    factory.addConnectorCustomizers((connector) -> connector.setMaxParameterCount(maxParameterCount));
  }

  private void customizeMaxHttpPostSize(ConfigurableMelneTixWebServerFactory factory, int maxHttpPostSize) {
    factory.addConnectorCustomizers((connector) -> connector.setMaxPostSize(maxHttpPostSize));
  }

  /**
   * Size in bytes from the parsed DataSize; applies only to HTTP/1.1 handlers.
   */
  private void customizeMaxSavePostSize(ConfigurableMelneTixWebServerFactory factory, int maxSavePostSize) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if (handler instanceof AbstractHttp11Protocol) {
        AbstractHttp11Protocol protocol = (AbstractHttp11Protocol) handler;
        protocol.setMaxSavePostSize(maxSavePostSize);
      }
    });
  }

  private void customizeMaxSwallowSize(ConfigurableMelneTixWebServerFactory factory, int maxSwallowSize) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if (handler instanceof AbstractHttp11Protocol<?>) {
        AbstractHttp11Protocol<?> protocol = (AbstractHttp11Protocol<?>) handler;
        protocol.setMaxSwallowSize(maxSwallowSize);
      }
    });
  }
  
  private void customizeMaxTrailerSize(ConfigurableMelneTixWebServerFactory factory, int maxTrailerSize) {
    factory.addConnectorCustomizers((connector) -> {
      ProtocolHandler handler = connector.getProtocolHandler();
      if (handler instanceof AbstractHttp11Protocol<?>) {
        AbstractHttp11Protocol<?> protocol = (AbstractHttp11Protocol<?>) handler;
        protocol.setMaxTrailerSize(maxTrailerSize);
      }
    });
  }

  /**
   * Calls the same connector setter as customizeMaxHttpPostSize.
   */
  private void customizeMaxHttpFormPostSize(ConfigurableMelneTixWebServerFactory factory, int maxHttpFormPostSize) {
    factory.addConnectorCustomizers((connector) -> connector.setMaxPostSize(maxHttpFormPostSize));
  }

  /**
   * The caching settings are applied when the context fires its configure_start event, not when
   * this customizer runs.
   */
  private void customizeStaticResources(ConfigurableMelneTixWebServerFactory factory) {
    MelneTixConfig.Resource resource = this.serverProperties.getMelnetix().getResource();
    factory.addContextCustomizers((context) -> context.addLifecycleListener((event) -> {
      if (event.getType().equals("configure_start")) {
        context.getResources().setCachingAllowed(resource.isAllowCaching());
        // A null TTL leaves the resource cache's own TTL in place; PT5S would be set as 5000
        // milliseconds.
        if (resource.getCacheTtl() != null) {
          long ttl = resource.getCacheTtl().toMillis();
          context.getResources().setCacheTtl(ttl);
        }
      }
    }));
  }

  private void customizeErrorReportValve(ErrorProperties error, ConfigurableMelneTixWebServerFactory factory) {
    if (isIncludeStacktraceNever(error)) {
      factory.addContextCustomizers((context) -> {
        ErrorReportValve valve = new ErrorReportValve();
        valve.setShowReport(false);
        context.getParent().getPipeline().addValve(valve);
      });
    }
  }

  /**
   * Chooses the extended valve when extended logging is on, copies every setting onto it, and adds
   * it to the host pipeline.
   */
  private void customizeAccessLog(ConfigurableMelneTixWebServerFactory factory, MelneTixConfig.Accesslog accessLogConfig) {
    AccessLogValve accessLogValve;
    PropertyMapper map = PropertyMapper.get();
    if (accessLogConfig.isLogExtend()) {
      accessLogValve = new ExtendedAccessLogValve();
      // Extended mode expects field names, so a pattern containing % or equal to "common" only
      // triggers a warning with an example; the pattern is still applied as given.
      if (accessLogConfig.getPattern().contains("%") ||
          accessLogConfig.getPattern().equalsIgnoreCase("common")) {
        logger.warn("If setting server.melnetix.accesslog.log-extend=true, need change pattern to extended mode pattern.");
        logger.warn("for example:");
        logger.warn("\tserver.melnetix.accesslog.pattern=date time time-taken cs-method cs-uri sc-status");
      }
    } else {
      accessLogValve = new AccessLogValve();
    }
    //用于判断某个请求是否需要被记录到日志文件中
    map.from(accessLogConfig.getConditionIf()).to(accessLogValve::setConditionIf);
    map.from(accessLogConfig.isAsciiToNative()).to(AbstractAccessLogValve::setAsciiToNative);
    map.from(accessLogConfig.getConditionUnless()).to(accessLogValve::setConditionUnless);
    map.from(accessLogConfig.getDirectory()).to(accessLogValve::setDirectory);
    // Encoding and locale are set only when they have text, leaving the valve's own values
    // otherwise.
    map.from(accessLogConfig.getEncoding()).whenHasText().
        to(accessLogValve::setEncoding);
    map.from(accessLogConfig.getPattern()).to(accessLogValve::setPattern);
    map.from(accessLogConfig.getPrefix()).to(accessLogValve::setPrefix);
    map.from(accessLogConfig.getSuffix()).to(accessLogValve::setSuffix);
    map.from(accessLogConfig.getLocale()).whenHasText().to(accessLogValve::setLocale);
    map.from(accessLogConfig.isCheckExists()).to(accessLogValve::setCheckExists);
    map.from(accessLogConfig.isRotate()).to(accessLogValve::setRotatable);
    map.from(accessLogConfig.isRenameOnRotate()).to(accessLogValve::setRenameOnRotate);
    map.from(accessLogConfig.getMaxDays()).to(accessLogValve::setMaxDays);
    map.from(accessLogConfig.getFileDateFormat()).to(accessLogValve::setFileDateFormat);
    map.from(accessLogConfig.isIpv6Canonical()).to(accessLogValve::setIpv6Canonical);
    map.from(accessLogConfig.isRequestAttributesEnabled()).to(accessLogValve::setRequestAttributesEnabled);
    map.from(accessLogConfig.isBuffered()).to(accessLogValve::setBuffered);
    map.from(accessLogConfig.getMaxLogMessageBufferSize()).to(accessLogValve::setMaxLogMessageBufferSize);
    // Added as a host valve, so each request to any context under that host is logged.
    factory.addHostValves(accessLogValve);
  }
}
