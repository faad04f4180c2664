/*
 * Totals standby time per start date and hour from dwd.fact_change_record, with a running total
 * through each day, and hands the rows to WriteUtils.writeToMysql.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, WriteUtils}

object accumulate_standby12 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext

    import spark.sql
    sql("use dwd")
    // Durations are in seconds because each timestamp is cast to long. The ordered sum counts
    // every row of an hour as a peer, so distinct keeps one row per hour: 60 and 120 at 08, then
    // 30 at 09, give 180/180 and 30/210.
    val df = sql(
      """
        |select distinct start_date, start_hour,
        |  sum(duration) over(partition by start_date, start_hour) as hour_add_standby,
        |  sum(duration) over(partition by start_date order by start_hour) as day_agg_standby
        |from (
        |select date_format(ChangeStartTime, 'yyyy-MM-dd') as start_date,
        |  date_format(ChangeStartTime, 'HH') as start_hour,
        |  cast(ChangeEndTime as long) - cast(ChangeStartTime as long) as duration
        |from (
        |select to_timestamp(ChangeEndTime, 'yyyy-MM-dd HH:mm:ss') as ChangeEndTime,
        |    to_timestamp(ChangeStartTime, 'yyyy-MM-dd HH:mm:ss') as ChangeStartTime
        |  from fact_change_record
        |  where ChangeRecordState = '待机'
        |    and to_timestamp(ChangeStartTime, 'yyyy-MM-dd HH:mm:ss') >= cast('2021-10-12' as date)
        |) t1
        |) t1
        |""".stripMargin)

    WriteUtils.writeToMysql("accumulate_standby", df)
    sc.stop()
  }
}
