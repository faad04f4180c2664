// Stand-in for the upstream jobs that fill the warehouse: runs stubs/warehouse.sql, statement by
// statement, through the jobs' own Spark session. Start it from the project root.
package icu.wuhufly.stubs

import icu.wuhufly.utils.CreateUtils

import scala.io.Source

object load_warehouse {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val source = Source.fromFile("stubs/warehouse.sql", "UTF-8")
    try source.mkString.split(";").map(_.trim).filter(_.nonEmpty).foreach(s => spark.sql(s))
    finally source.close()
    spark.stop()
  }
}
