/*
 * Compares each factory's average running duration with the average over all factories, using
 * running-state records from dwd.fact_change_record that have an end time. It writes one row per
 * month and factory via WriteUtils.writeToCK, keyed on start_month.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, WriteUtils}

/**
 * 每个厂运行时间平均值和全公司比较，按月输出
 */
object machine_running_compare07 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext

    import spark.sql
    sql("use dwd")
    // Neither average is split by month, so all of a factory's months share one value: durations
    // of 100 and 300 for a factory and 500 elsewhere give 200 against 300, labelled '低'.
    val df = sql(
      """
        |select start_month, machine_factory,
        |  case when factory_avg > company_avg then '高'
        |    when factory_avg = company_avg then '相同'
        |    else '低' end as comparison,
        |    factory_avg, company_avg
        |from (
        |select distinct start_month, machine_factory,
        |  avg(duration) over(partition by machine_factory) as factory_avg,
        |  avg(duration) over() as company_avg
        |from (
        |select t2.MachineFactory as machine_factory,
        |   cast(to_timestamp(t1.ChangeEndTime, 'yyyy-MM-dd HH:mm:ss') as long) -
        |   cast(to_timestamp(t1.ChangeStartTime, 'yyyy-MM-dd HH:mm:ss') as long) as duration,
        |   date_format(to_timestamp(t1.ChangeStartTime, 'yyyy-MM-dd HH:mm:ss'), 'yyyy-MM') as start_month
        |  from fact_change_record t1
        |  join dim_machine t2
        |    on t1.ChangeMachineID = t2.BaseMachineID
        |  where ChangeRecordState='运行' and t1.ChangeEndTime is not null
        |) t1
        |) t1
        |""".stripMargin)

    WriteUtils.writeToCK("machine_running_compare", df, "start_month")
    sc.stop()
  }
}
