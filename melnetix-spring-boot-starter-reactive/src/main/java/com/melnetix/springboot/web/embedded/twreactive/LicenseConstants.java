/*
 * Holds only string constants that name license and SSL configuration keys, with no methods or
 * state. Each is a static final String set from a literal, so it is a compile-time constant copied
 * into the classes that use it, and those classes must be recompiled after a change.
 */
package com.melnetix.springboot.web.embedded.twreactive;

/**
 * Property key names, all under the server.melnetix.license prefix; editing a string changes the
 * key that configuration must use.
 */
public class LicenseConstants {

    public final static String VALID_TYPE = "server.melnetix.license.type";

    public final static String PRODUCT_VERSION = "server.melnetix.license.productVersion";

    public final static String LICENSE_PATH = "server.melnetix.license.filePath";

    /**
     * This key is hyphenated, while the keys around it are camelCase.
     */
    public final static String LICENSE_IPS = "server.melnetix.license.license-ips";

    // 公钥
    public final static String PUBLIC_KEY = "server.melnetix.license.publicKey";
    // 产品key
    public final static String PRODUCT_KEY = "server.melnetix.license.productKey";
    // 铜网版本
    public final static String MELNETIX_EDITION = "server.melnetix.license.melneTixEdition";

    /**
     * Only the key name is fixed here; the code that reads it decides the value's type.
     */
    public final static String MELNETIX_ISSYNC = "server.melnetix.license.isSync";

    // 是否启用SSL
    public final static String SSL_ENABLED = "server.melnetix.license.ssl.enabled";
    // SSL证书文件
    public final static String KEY_STORE = "server.melnetix.license.ssl.keyStore";
    // SSL证书文件密码
    public final static String KEY_STORE_PASSWORD = "server.melnetix.license.ssl.keyStorePassword";
    // SSL证书文件类型
    public final static String KEY_STORE_TYPE = "server.melnetix.license.ssl.keyStoreType";
    // 受信任的证书
    public final static String TRUST_STORE = "server.melnetix.license.ssl.trustStore";
    /**
     * These two keys share the ssl sub-prefix with the key store keys above.
     */
    public final static String TRUST_STORE_PASSWORD = "server.melnetix.license.ssl.trustStorePassword";
    public final static String TRUST_STORE_TYPE = "server.melnetix.license.ssl.trustStoreType";

}
