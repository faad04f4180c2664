/*
 * Trains a random forest to predict machine_record_state from fifteen machine record columns and
 * writes its predictions for a held-out split to MySQL. Rows are assembled into one vector, scaled
 * to unit L2 norm, divided by each feature's standard deviation, expanded into polynomial terms,
 * then classified, and cross-validation picks the tree and expansion settings.
 */
package icu.wuhufly.features

import icu.wuhufly.utils.{CreateUtils, WriteUtils}
import org.apache.spark.ml.Pipeline
import org.apache.spark.ml.classification.RandomForestClassifier
import org.apache.spark.ml.evaluation.BinaryClassificationEvaluator
import org.apache.spark.ml.feature._
import org.apache.spark.ml.tuning.{CrossValidator, ParamGridBuilder}
import org.apache.spark.sql.{SaveMode, functions}

object ml_result02 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    // The fixed seed 42 gives the same 80/20 split on every run; the test rows are also saved to
    // Hive without the label, replacing the table's contents.
    val sc = spark.sparkContext
    //记得新增预测集表名
    val Array(train, test) = spark.read.table("dwd.fact_machine_learning_data").randomSplit(Array(0.8, 0.2), seed = 42L)
    // 去掉标签列后保存测试集
    test.select(test.columns.diff(Array("machine_record_state")).map(functions.col): _*)
      .write.mode(SaveMode.Overwrite)
      .saveAsTable("dwd.fact_machine_learning_data_test")

    // 随机森林分类器
    val rfclf = new RandomForestClassifier().setSeed(42)
      .setLabelCol("machine_record_state")
      .setFeaturesCol("features")
      .setPredictionCol("prediction")

    // Held in its own val so the grid below can tune its degree; degree 1 keeps the scaled
    // features as they are.
    val poly = new PolynomialExpansion()
      .setInputCol("poly_features")
      .setOutputCol("features")

    // pipeline 处理数据与建立模型的流程
    val pipeline = new Pipeline()
      .setStages(Array(
        new VectorAssembler()
          .setInputCols(Array(
            "machine_id",
            "machine_record_mainshaft_speed",
            "machine_record_mainshaft_multiplerate",
            "machine_record_mainshaft_load",
            "machine_record_feed_speed",
            "machine_record_feed_multiplerate",
            "machine_record_pmc_code",
            "machine_record_circle_time",
            "machine_record_run_time",
            "machine_record_effective_shaft",
            "machine_record_amount_process",
            "machine_record_use_memory",
            "machine_record_free_memory",
            "machine_record_amount_use_code",
            "machine_record_amount_free_code"
          ))
          .setOutputCol("norm_features"),
        new Normalizer()
          .setInputCol("norm_features")
          .setOutputCol("std_features"),
        new StandardScaler()
          .setInputCol("std_features")
          .setOutputCol("poly_features"),
        poly,
        rfclf
      ))

    // 参数调优
    val paramMaps = new ParamGridBuilder()
      .addGrid(rfclf.maxBins, Array(8, 16, 32, 48))
      .addGrid(rfclf.maxDepth, Array(5, 8, 12))
      .addGrid(poly.degree, Array(1, 2))
        .build()
    // 正式开始pipeline
    val cv = new CrossValidator()
      .setEstimatorParamMaps(paramMaps)
      .setEvaluator(new BinaryClassificationEvaluator().setLabelCol("machine_record_state"))
      .setEstimator(pipeline)
      .setNumFolds(3)
      .setParallelism(10)
    // The grid holds 4 × 3 × 2 = 24 settings, each fit on 3 folds (72 fits, up to 10 at once) and
    // scored by area under ROC; the best setting is then refit on all of train.
    val model = cv.fit(train)

    // Prediction is renamed to the label's name, so the output rows hold just an id and its
    // predicted state.
    val resDF = model.transform(test)
      .selectExpr("machine_record_id","prediction as machine_record_state")

    //记得更换预测结果表名！
    WriteUtils.writeToMysql("ml_result", resDF)

    sc.stop()
  }
}
