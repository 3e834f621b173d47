// Stand-in for the host platform: the control strategies by their codes.
package kd.bos.bd.pojo;

public enum CtrlStrategyEnum {
    CU_ASSIGN("1"), FREE_ASSIGN("2"), GLOBAL_SHARE("5");

    private final String ctrlStrategy;

    CtrlStrategyEnum(String ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    public String getCtrlStrategy() {
        return ctrlStrategy;
    }
}
