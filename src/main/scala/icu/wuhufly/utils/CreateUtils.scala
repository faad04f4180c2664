package icu.wuhufly.utils

import org.apache.spark.sql.SparkSession

object CreateUtils {
  // The master comes from spark-submit, or from -Dspark.master where there is none.
  def getSpark(): SparkSession = {
    SparkSession.builder()
      .appName("wuhufly")
      .enableHiveSupport()
      .getOrCreate()
  }
}
