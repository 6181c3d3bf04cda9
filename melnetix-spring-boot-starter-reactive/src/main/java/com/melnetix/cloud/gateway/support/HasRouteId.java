/*
 * Lets a component store and report the identifier of a route.
 */
package com.melnetix.cloud.gateway.support;

public interface HasRouteId {

	void setRouteId(String routeId);

	String getRouteId();

}
