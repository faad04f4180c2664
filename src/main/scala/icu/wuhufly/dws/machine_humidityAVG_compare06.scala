/*
 * Compares each base machine's monthly average humidity with its factory's average for the same
 * month, using dwd.fact_environment_data joined to dim_machine, and writes the rows with
 * WriteUtils.writeToMysql.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, WriteUtils}

/**
 * 每个设备湿度平均值和厂平均值比较
 */
object machine_humidityAVG_compare06 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext
    import spark.sql
    sql("use dwd")
    // Window averages repeat on every input row, so distinct collapses them to one row per base_id
    // and month. A null average fails both tests and falls to '低', while 55.0 against 50.0 gives
    // '高'.
    val df = sql(
      """
        |select base_id, machine_avg, factory_avg,
        |  case when machine_avg > factory_avg then '高'
        |    when machine_avg = factory_avg then '相同'
        |    else '低' end as comparison,
        |    env_date_year, env_date_month
        |from (
        |select distinct base_id, env_date_year, env_date_month,
        |  avg(Humidity) over(partition by base_id, env_date_year, env_date_month) as machine_avg,
        |  avg(Humidity) over(partition by MachineFactory, env_date_year, env_date_month) as factory_avg
        |from (
        |select t1.BaseID as base_id, t1.Humidity, t2.MachineFactory,
        |    year(to_timestamp(InPutTime, 'yyyy-MM-dd HH:mm:ss')) as env_date_year,
        |    month(to_timestamp(InPutTime, 'yyyy-MM-dd HH:mm:ss')) as env_date_month
        |  from fact_environment_data t1
        |  join dim_machine t2
        |    on t1.BaseID = t2.BaseMachineID
        |) t1
        |) t1
        |""".stripMargin)

    WriteUtils.writeToMysql("machine_humidityAVG_compare", df)
    sc.stop()
  }
}
