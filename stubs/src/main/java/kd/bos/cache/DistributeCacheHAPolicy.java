// Stand-in for the host platform: how a shared cache is kept available; nothing to choose here.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
