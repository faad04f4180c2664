-- Stand-in for the upstream jobs that fill the warehouse: creates the five tables that the jobs
-- read, with a few rows each, chosen so that every job writes rows. stubs/load_warehouse.scala runs
-- it statement by statement.
create database if not exists dwd;
create database if not exists dws;

drop table if exists dwd.dim_machine;
create table dwd.dim_machine (BaseMachineID int, MachineFactory string) using parquet;
insert into dwd.dim_machine values (1, 'A'), (2, 'B'), (3, 'C'), (4, 'A');

-- machine 4 has one record, with no end time, before the days that jobs 12 and 13 count
drop table if exists dwd.fact_change_record;
create table dwd.fact_change_record (ChangeMachineID int, ChangeRecordState string,
  ChangeStartTime string, ChangeEndTime string) using parquet;
insert into dwd.fact_change_record values
  (1, '待机', '2021-10-11 08:00:00', '2021-10-11 09:00:00'),
  (1, '运行', '2021-10-13 01:00:00', '2021-10-13 01:30:00'),
  (2, '运行', '2021-10-13 02:00:00', '2021-10-13 03:30:00'),
  (3, '运行', '2021-10-13 04:00:00', '2021-10-13 05:00:00'),
  (1, '待机', '2021-10-13 08:00:00', '2021-10-13 08:01:00'),
  (2, '待机', '2021-10-13 08:10:00', '2021-10-13 08:12:00'),
  (3, '待机', '2021-10-13 09:00:00', '2021-10-13 09:00:30'),
  (4, '运行', '2021-10-12 10:00:00', null);

-- base 9 has no dim_machine row
drop table if exists dwd.fact_environment_data;
create table dwd.fact_environment_data (BaseID int, Humidity double, PM10 double, InPutTime string)
  using parquet;
insert into dwd.fact_environment_data values
  (1, 10, 10, '2021-10-13 01:00:00'),
  (4, 30, 30, '2021-10-13 01:00:00'),
  (2, 50, 50, '2021-10-13 01:00:00'),
  (9, 70, 70, '2021-10-13 01:00:00');

drop table if exists dws.machine_produce_per_avgtime;
create table dws.machine_produce_per_avgtime (produce_record_id int, produce_machine_id int,
  producetime int, produce_per_avgtime double) using parquet;
insert into dws.machine_produce_per_avgtime values
  (1, 1, 100, 200), (2, 1, 200, 200), (3, 1, 300, 200),
  (4, 2, 50, 100), (5, 2, 150, 100),
  (6, 3, 70, 70);

-- Records 1 to 60 on machine id % 3 + 1, id * machine minutes after 2021-10-13 00:00, every fifth
-- is an alarm, with the spindle stopped and a high load. Records 1 to 54 were loaded yesterday.
drop table if exists dwd.fact_machine_data;
create table dwd.fact_machine_data (MachineRecordID int, MachineID int, MachineRecordState string,
  MachineRecordDate string, MachineRecordData string, etldate string) using parquet;
insert into dwd.fact_machine_data
select id, id % 3 + 1,
  if(id % 5 = 0, '报警', '运行'),
  from_unixtime(unix_timestamp('2021-10-13 00:00:00') + id * (id % 3 + 1) * 60),
  concat('<col ColName="主轴转速">', if(id % 5 = 0, 0, 3000 + id), '</col>',
    '<col ColName="主轴负载">', if(id % 5 = 0, 90, 20) + id % 7, '</col>',
    '<col ColName="进给速度">', case when id % 7 = 0 then 'null' when id % 11 = 0 then '' else id * 10 end,
    '</col><col ColName="设备名称">CNC</col>'),
  if(id <= 54, date_format(date_sub(current_date(), 1), 'yyyy-MM-dd'), '2021-10-14')
from range(1, 61) t(id);
