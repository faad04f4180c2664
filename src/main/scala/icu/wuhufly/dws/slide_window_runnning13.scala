/*
 * Builds per-hour run-time totals from run-state change records, then for each hour of each day
 * sums and averages the totals of that hour and the two before it, and writes the result to MySQL.
 * The temp view gives one duration per day and hour, its earliest and latest days seed a 24-hour
 * grid, and the final query joins the grid back to temp.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.CreateUtils
import icu.wuhufly.utils.WriteUtils

import java.sql.Timestamp
import java.text.SimpleDateFormat

/**
 * 根据每小时的数据统计出，最近3小时的时间滑动窗口内的总运行时间与平均运行时间
 * 1. 构建时间窗口表
 * 2. join temp原表，根据时间分组聚合
 */
object slide_window_runnning13 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    import spark.implicits._
    val sc = spark.sparkContext

    // dwd层准备数据
    spark.sql("use dwd")
    // Durations are in seconds, since casting a timestamp to long gives epoch seconds; dt keeps a
    // trailing underscore for the later join.
    spark.sql(
      """
        |select date_format(ChangeStartTime, 'yyyy-MM-dd_') as dt,
        |  date_format(ChangeStartTime, 'HH') as hour,
        |  sum(cast(ChangeEndTime as long) - cast(ChangeStartTime as long)) as duration
        |from (
        |select to_timestamp(ChangeEndTime, 'yyyy-MM-dd HH:mm:ss') as ChangeEndTime,
        |    to_timestamp(ChangeStartTime, 'yyyy-MM-dd HH:mm:ss') as ChangeStartTime
        |  from fact_change_record
        |  where ChangeRecordState = '运行'
        |    and to_timestamp(ChangeStartTime, 'yyyy-MM-dd HH:mm:ss') >= cast('2021-10-13' as date)
        |) t1
        |  group by date_format(ChangeStartTime, 'yyyy-MM-dd_'), date_format(ChangeStartTime, 'HH')
        |""".stripMargin).createOrReplaceTempView("temp")

    // 获取最小dt和最大dt
    val sdf = new SimpleDateFormat("yyyy-MM-dd")
    var minTS: Timestamp = spark.sql("select min(to_timestamp(dt, 'yyyy-MM-dd_')) from temp").as[Timestamp].head()
    val maxTS: Timestamp = spark.sql("select max(to_timestamp(dt, 'yyyy-MM-dd_')) from temp").as[Timestamp].head()
    var dateArr = Seq[String]()
    // Steps one day at a time from the earliest dt: with min D and max D+2 the loop adds D and
    // D+1, and the line after it adds D+2.
    while (minTS.before(maxTS)) {
      dateArr = dateArr :+ sdf.format(minTS)
      minTS = new Timestamp(minTS.getTime + 86400000L)
    }
    dateArr = dateArr :+ sdf.format(maxTS)

    // 构建dt与hour笛卡尔积
    spark.createDataset((0 until 24).map(i => f"$i%02d"))
      .join(spark.createDataset(dateArr))
      .toDF("hour", "dt")
      .createOrReplaceTempView("hour_tbl")

    // 将小时时间表与原表根据时间滑动join
    val df = spark.sql(
      """
        |select concat(t1.dt, '_', t1.hour) as state_start_time,
        |  sum(t2.duration) as window_sum,
        |  avg(t2.duration) as window_avg
        |    from hour_tbl t1
        |    join temp t2
        |      on concat(t1.dt, '_') = t2.dt and cast(t1.hour as int) >= cast(t2.hour as int) and cast(t1.hour as int) - 3 < cast(t2.hour as int)
        |  group by concat(t1.dt, '_', t1.hour)
        |  having concat(t1.dt, '_', t1.hour) >= '2021-10-13_02'
        |""".stripMargin)

    // Each grid hour h joins temp hours h-2 through h of the same day, so windows never cross
    // midnight (hour 01 sees only 00 and 01); hours with no data in range drop out, and avg
    // divides only by hours present.
    WriteUtils.writeToMysql("slide_window_runnning", df)

    sc.stop()
  }
}
