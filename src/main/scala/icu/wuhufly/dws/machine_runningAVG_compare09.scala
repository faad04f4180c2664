/*
 * Compares each base machine's average PM10 with its factory's average, using
 * dwd.fact_environment_data joined to dim_machine, and writes the labelled rows via
 * WriteUtils.writeToMysql.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, WriteUtils}

/**
 * 每个设备pm10的平均值与厂平均值的比较
 */
object machine_runningAVG_compare09 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext
    import spark.sql
    sql("use dwd")
    // Both averages are partitioned without year or month, so distinct yields one row per base_id
    // and month with data, and each row carries the same all-time averages and label.
    val df = sql(
      """
        |select base_id, machine_avg, factory_avg,
        |  case when machine_avg > factory_avg then '高'
        |    when machine_avg = factory_avg then '相同'
        |    else '低' end as comparison,
        |    env_date_year, env_date_month
        |from (
        |select distinct BaseID as base_id, avg(PM10) over(partition by BaseID) as machine_avg,
        |  avg(PM10) over(partition by MachineFactory) as factory_avg,
        |  year(ts) as env_date_year,
        |  month(ts) as env_date_month
        |from (
        |select t1.PM10, t1.BaseID, to_timestamp(t1.InPutTime, 'yyyy-MM-dd HH:mm:ss') as ts,
        |  t2.MachineFactory
        |  from fact_environment_data t1
        |    join dim_machine t2
        |    on t1.BaseID = t2.BaseMachineID
        |) t1
        |) t1
        |""".stripMargin)
    WriteUtils.writeToMysql("machine_runningAVG_compare", df)
    sc.stop()
  }
}
