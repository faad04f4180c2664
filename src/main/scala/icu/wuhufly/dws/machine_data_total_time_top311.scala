/*
 * Picks, for each day of dws.machine_data_total_time, the machines with the three largest total
 * times and writes them as one row per day via WriteUtils.writeToCK, keyed on day.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, WriteUtils}

object machine_data_total_time_top311 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext

    import spark.sql
    sql("use dws")

    // dense_rank gives tied totals the same rank, so two machines tied for first both get rn 1 and
    // each produces its own output row.
    sql(
      """
        |select *, dense_rank() over(partition by machine_record_date order by total_time desc) as rn
        |  from machine_data_total_time
        |""".stripMargin).createOrReplaceTempView("temp")

    // The inner joins drop any day that lacks all three ranks.
    val df = sql(
      """
        |select t1.machine_record_date as day,
        |  t1.machine_id as first_id,
        |  t2.machine_id as second_id,
        |  t3.machine_id as tertiary_id,
        |  t1.total_time as first_time,
        |  t2.total_time as second_time,
        |  t3.total_time as tertiary_time
        |    from (select * from temp where rn = 1) t1
        |    join (select * from temp where rn = 2) t2
        |    join (select * from temp where rn = 3) t3
        |      on t1.machine_record_date = t2.machine_record_date
        |      and t1.machine_record_date = t3.machine_record_date
        |""".stripMargin)

    WriteUtils.writeToCK("machine_data_total_time_top3", df, "day")
    sc.stop()
  }
}
