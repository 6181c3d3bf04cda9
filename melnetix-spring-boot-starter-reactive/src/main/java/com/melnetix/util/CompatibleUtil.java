/*
 * Probes by reflection which constructors and property accessors the Spring classes on the
 * classpath offer, so callers can choose a matching code path. Each lookup reports absence as
 * false or null rather than throwing, and each find method pairs with an invoke method that calls
 * the found Method on a MetricsProperties.Web.Server instance.
 */
package com.melnetix.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;

import org.springframework.boot.actuate.autoconfigure.metrics.MetricsProperties;
import org.springframework.boot.autoconfigure.security.oauth2.resource.OAuth2ResourceServerProperties;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.AbstractServerHttpRequest;
import org.springframework.util.MultiValueMap;
import org.springframework.util.ReflectionUtils;

public class CompatibleUtil {


  /**
   * True only if a constructor taking URI, String and MultiValueMap exists; a
   * NoSuchMethodException becomes false.
   */
  public static boolean isReactorServerHttpRequestWithMulti() {
    try {
      ReflectionUtils.accessibleConstructor(AbstractServerHttpRequest.class, URI.class, String.class,
              MultiValueMap.class);
    } catch (NoSuchMethodException e) {
      return false;
    }
    return true;

  }

  /**
   * Returns null when no such constructor exists, so callers must check before calling
   * newInstance.
   */
  public static Constructor<HttpHeaders> getHttpHeaderWithMulti() {

    try {
      return ReflectionUtils.accessibleConstructor(HttpHeaders.class, MultiValueMap.class);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  public static Constructor<HttpHeaders> getHttpHeaderWithMapBoolean() {

    try {
      return ReflectionUtils.accessibleConstructor(HttpHeaders.class, Map.class, boolean.class);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  /**
   * findMethod yields null if the accessor is absent; only a non-null result should be passed to
   * the invoke method.
   */
  public static Method findGetRequestsMetricNameMethod() {
    return ReflectionUtils.findMethod(MetricsProperties.Web.Server.class,
        "getRequestsMetricName");
  }

  public static Object invokeGetRequestsMetricName(Method method, MetricsProperties.Web.Server delegate) {
    return ReflectionUtils.invokeMethod(method, delegate);
  }

  public static Method findIsAutoTimeRequestsMethod() {
    return ReflectionUtils.findMethod(MetricsProperties.Web.Server.class, "isAutoTimeRequests");
  }

  public static Object invokeIsAutoTimeRequests(Method method, MetricsProperties.Web.Server delegate) {
    return ReflectionUtils.invokeMethod(method, delegate);
  }

  /**
   * Null when Jwt declares no getJwsAlgorithm.
   */
  public static Method findGetJwsAlgorithm() {
    return ReflectionUtils.findMethod(OAuth2ResourceServerProperties.Jwt.class, "getJwsAlgorithm");
  }
}
