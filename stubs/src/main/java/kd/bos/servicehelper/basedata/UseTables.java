// Stand-in for the host platform: the use-range (<table>_U), assignment (<table>UseReg) and
// exception (<table>Exc) tables of a base data entity, made when first needed.
package kd.bos.servicehelper.basedata;

import standin.Meta;
import standin.Store;

public final class UseTables {

    private UseTables() {
    }

    /** Makes the three tables of the entity where missing and returns its main table. */
    public static String ensure(String entity) {
        String table = Meta.get(entity).table;
        useReg(table);
        exc(table);
        return table;
    }

    static void useReg(String table) {
        Store.execute("create table if not exists " + table + "_U (fdataid bigint, fuseorgid bigint)");
        Store.execute("create table if not exists " + table + "UseReg (fdataid bigint, fuseorgid bigint, fcreateorgid bigint, fisassign char(1) default '0')");
        Store.execute("alter table " + table + "UseReg add column if not exists fassignorgid bigint");
        Store.execute("alter table " + table + "UseReg add column if not exists fadminorgid bigint");
        Store.execute("alter table " + table + "UseReg add column if not exists fctrlstrategy varchar");
    }

    static void exc(String table) {
        Store.execute("create table if not exists " + table + "Exc (fdataid bigint, fuseorgid bigint, fcreateorgid bigint)");
    }
}
