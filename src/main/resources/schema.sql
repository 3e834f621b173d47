alter table t_meta_entitydesign add column fbizappid varchar;
alter table t_meta_entitydesign add column fistemplate char(1) default '0';
alter table t_meta_entitydesign add column finheritpath varchar;
create table t_meta_entitydesign_l (fid varchar, flocaleid varchar, fname varchar);
create view t_meta_bizcloud_l as select fid, 'zh_CN' flocaleid, fname from t_meta_bizcloud;
create table t_meta_appruntime (fid varchar primary key, fappid varchar);
create table t_meta_appruntime_l (fappid varchar, flocaleid varchar, fname varchar);
create view t_org_org_l as select fid, 'zh_CN' flocaleid, fname from t_org_org;
