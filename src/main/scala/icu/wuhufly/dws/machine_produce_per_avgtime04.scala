/*
 * Copies the rows of dws.machine_produce_per_avgtime whose producetime exceeds produce_per_avgtime
 * to WriteUtils.writeToCK, keyed on produce_record_id.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, WriteUtils}

/**
 * 找到超过每台设备平均加工时间的记录
 */
object machine_produce_per_avgtime04 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext

    import spark.sql
    sql("use dws")
    // Equal times and null values fail the test and are left out.
    val df = sql("select * from dws.machine_produce_per_avgtime where producetime > produce_per_avgtime")

    WriteUtils.writeToCK("machine_produce_per_avgtime", df, "produce_record_id")
    sc.stop()
  }
}
