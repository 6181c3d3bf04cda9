/*
 * Holds optional socket and buffer tuning values. Every field starts null, meaning not configured.
 * Boxed types keep "unset" distinct from false or 0. Each accessor returns or stores its field
 * unchanged. No range or consistency checks are made, so zero, negative or mismatched values pass
 * straight through to whatever reads them.
 */
package com.melnetix.springboot.autoconfigure.web.properties;

public class SocketConfigBean {
    /**
     * Boolean flags are exposed through both an is-style and a get-style getter that read the same
     * field.
     */
    private Boolean directBuffer = null;
    private Boolean directSslBuffer = null;
    /**
     * Buffer and cache sizes carry no units or limits here; their meaning rests with the consumer.
     */
    private Integer rxBufSize = null;
    private Integer txBufSize = null;
    private Integer appReadBufSize = null;
    private Integer appWriteBufSize = null;
    private Integer bufferPool = null;
    private Integer bufferPoolSize = null;
    private Integer processorCache = null;
    private Integer keyCache = null;
    private Integer eventCache = null;
    private Boolean tcpNoDelay = null;
    private Boolean soKeepAlive = null;
    private Boolean ooBInline = null;
    private Boolean soReuseAddress = null;
    /**
     * soLingerOn and soLingerTime are separate values; nothing here forces a time to be set when
     * linger is on.
     */
    private Boolean soLingerOn = null;
    private Integer soLingerTime = null;
    private Integer soTimeout = null;
    /**
     * These three names mirror the connectionTime, latency and bandwidth arguments of
     * java.net.Socket.setPerformancePreferences.
     */
    private Integer performanceConnectionTime = null;
    private Integer performanceLatency = null;
    private Integer performanceBandwidth = null;
    private Integer unlockTimeout = null;

    public SocketConfigBean() {
    }

    /**
     * Returns a boxed Boolean that is null when unset, so unboxing to boolean throws
     * NullPointerException until a value is set.
     */
    public Boolean isDirectBuffer() {
        return this.directBuffer;
    }

    /**
     * Passing null resets the value to unset.
     */
    public void setDirectBuffer(Boolean directBuffer) {
        this.directBuffer = directBuffer;
    }

    public Boolean isDirectSslBuffer() {
        return this.directSslBuffer;
    }

    public void setDirectSslBuffer(Boolean directSslBuffer) {
        this.directSslBuffer = directSslBuffer;
    }

    public Integer getRxBufSize() {
        return this.rxBufSize;
    }

    /**
     * No validation: zero or negative sizes are stored as given.
     */
    public void setRxBufSize(Integer rxBufSize) {
        this.rxBufSize = rxBufSize;
    }

    public Integer getTxBufSize() {
        return this.txBufSize;
    }

    public void setTxBufSize(Integer txBufSize) {
        this.txBufSize = txBufSize;
    }

    public Integer getAppReadBufSize() {
        return this.appReadBufSize;
    }

    public void setAppReadBufSize(Integer appReadBufSize) {
        this.appReadBufSize = appReadBufSize;
    }

    public Integer getAppWriteBufSize() {
        return this.appWriteBufSize;
    }

    public void setAppWriteBufSize(Integer appWriteBufSize) {
        this.appWriteBufSize = appWriteBufSize;
    }

    public Integer getBufferPool() {
        return this.bufferPool;
    }

    public void setBufferPool(Integer bufferPool) {
        this.bufferPool = bufferPool;
    }

    public Integer getBufferPoolSize() {
        return this.bufferPoolSize;
    }

    public void setBufferPoolSize(Integer bufferPoolSize) {
        this.bufferPoolSize = bufferPoolSize;
    }

    public Integer getProcessorCache() {
        return this.processorCache;
    }

    public void setProcessorCache(Integer processorCache) {
        this.processorCache = processorCache;
    }

    public Integer getKeyCache() {
        return this.keyCache;
    }

    public void setKeyCache(Integer keyCache) {
        this.keyCache = keyCache;
    }

    public Integer getEventCache() {
        return this.eventCache;
    }

    public void setEventCache(Integer eventCache) {
        this.eventCache = eventCache;
    }

    /**
     * Null means no TCP_NODELAY preference was configured.
     */
    public Boolean getTcpNoDelay() {
        return this.tcpNoDelay;
    }

    public void setTcpNoDelay(Boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public Boolean getSoKeepAlive() {
        return this.soKeepAlive;
    }

    public void setSoKeepAlive(Boolean soKeepAlive) {
        this.soKeepAlive = soKeepAlive;
    }

    public Boolean getOoBInline() {
        return this.ooBInline;
    }

    public void setOoBInline(Boolean ooBInline) {
        this.ooBInline = ooBInline;
    }

    public Boolean getSoReuseAddress() {
        return this.soReuseAddress;
    }

    public void setSoReuseAddress(Boolean soReuseAddress) {
        this.soReuseAddress = soReuseAddress;
    }

    public Boolean getSoLingerOn() {
        return this.soLingerOn;
    }

    public void setSoLingerOn(Boolean soLingerOn) {
        this.soLingerOn = soLingerOn;
    }

    public Integer getSoLingerTime() {
        return this.soLingerTime;
    }

    /**
     * Stored independently of soLingerOn; setting a time does not turn linger on.
     */
    public void setSoLingerTime(Integer soLingerTime) {
        this.soLingerTime = soLingerTime;
    }

    public Integer getSoTimeout() {
        return this.soTimeout;
    }

    /**
     * Null when unset; 0 is a distinct, explicit value.
     */
    public void setSoTimeout(Integer soTimeout) {
        this.soTimeout = soTimeout;
    }

    public Integer getPerformanceConnectionTime() {
        return this.performanceConnectionTime;
    }

    public void setPerformanceConnectionTime(Integer performanceConnectionTime) {
        this.performanceConnectionTime = performanceConnectionTime;
    }

    public Integer getPerformanceLatency() {
        return this.performanceLatency;
    }

    public void setPerformanceLatency(Integer performanceLatency) {
        this.performanceLatency = performanceLatency;
    }

    public Integer getPerformanceBandwidth() {
        return this.performanceBandwidth;
    }

    public void setPerformanceBandwidth(Integer performanceBandwidth) {
        this.performanceBandwidth = performanceBandwidth;
    }

    /**
     * Null until configured; nothing checks the value against the other timeouts.
     */
    public Integer getUnlockTimeout() {
        return this.unlockTimeout;
    }

    public void setUnlockTimeout(Integer unlockTimeout) {
        this.unlockTimeout = unlockTimeout;
    }

    /**
     * Reads the same field as isDirectBuffer; both getters share the single setter
     * setDirectBuffer.
     */
    public Boolean getDirectBuffer() {
        return this.directBuffer;
    }

    /**
     * Reads the same field as isDirectSslBuffer; setDirectSslBuffer updates what both return.
     */
    public Boolean getDirectSslBuffer() {
        return this.directSslBuffer;
    }
}
