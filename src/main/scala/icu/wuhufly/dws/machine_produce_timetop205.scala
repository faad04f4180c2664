/*
 * Lists each machine's longest and second-longest producetime from dws.machine_produce_per_avgtime
 * as one row and writes it via WriteUtils.writeToCK, keyed on machine_id.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, WriteUtils}

/**
 * 每台设备加工耗时top2的记录
 */
object machine_produce_timetop205 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext

    import spark.sql
    sql("use dws")
    sql(
      """
        |select produce_machine_id, producetime,
        |    dense_rank() over(partition by produce_machine_id order by producetime desc) as rn
        |  from machine_produce_per_avgtime
        |""".stripMargin).createOrReplaceTempView("temp")
    // Joining rank 1 to rank 2 drops machines with only one distinct time. Tied times share a
    // rank, so ties multiply the output rows.
    val df = sql(
      """
        |select t1.produce_machine_id as machine_id, t1.producetime as first_time,
        |  t2.producetime as second_time
        |  from (select * from temp where rn = 1) t1
        |  join (select * from temp where rn = 2) t2
        |    on t1.produce_machine_id = t2.produce_machine_id
        |""".stripMargin)

    WriteUtils.writeToCK("machine_produce_timetop2", df, "machine_id")
    sc.stop()
  }
}
