/*
 * Stand-in for the maker's GM TLS adaptor: the server's own JSSE implementation, so the connector
 * serves standard TLS where the real adaptor would offer the GM cipher suites.
 */
package com.melnetix.gmssl.adaptor;

import com.melnetix.web.util.net.jsse.JSSEImplementation;

public class GMJSSEImplementation extends JSSEImplementation {

}
