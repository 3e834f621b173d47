// Stand-in for the host platform: the signed-in user and org of the current request, set through standin.Host.signIn.
package kd.bos.context;

public class RequestContext {

    private static RequestContext current = new RequestContext(1L, 0L);

    private final long userId;
    private final long orgId;

    public RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    /** Signs a user in at an org; the stand-in's own setter, called by standin.Host. */
    public static void set(RequestContext context) {
        current = context;
    }

    /** The client of the request: the stand-in's requests come from the web form, not the API. */
    public String getClient() {
        return "web";
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.zh_CN;
    }
}
