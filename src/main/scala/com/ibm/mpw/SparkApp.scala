/** Extract data from DB2 and save it into an object
 * on Cloud Object Storage using the Stocator library
 **/

package com.ibm.mpw

import java.util.Date

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.SaveMode
import org.apache.spark.SparkFiles

object SparkApp extends App{
    override def main(args: Array[String]): Unit = {
        println("... START ... " + new Date().toString)
        val spark = SparkSession.builder
        .appName("CEDP DB2COS spark")
        .getOrCreate()
        
        val sc = spark.sparkContext
        sc.setLogLevel("ERROR")
        val conf = sc.getConf

        println("==>> Created SparkSession ... epoc=" + System.currentTimeMillis)
        println("==>> Configuring stocator to connect to Cloud Object Storage ... epoc=" + System.currentTimeMillis)

        // toInt throws NumberFormatException if args(0) is not an integer; with no argument, or a
        // negative one, no row limit applies.
        val dbRecordsLimit = if (args.length > 0) args(0).toInt else -1
        var dbtable = conf.get("spark.DB_TABLE")
        if (dbRecordsLimit >= 0) {
            // With table T and limit 500 this gives "(SELECT * FROM T FETCH FIRST 500 ROWS ONLY)
            // AS TMP"; a limit of 0 still applies and returns no rows.
            dbtable = "(SELECT * FROM %s FETCH FIRST %d ROWS ONLY) AS TMP".format(dbtable, dbRecordsLimit)
        }

        println("Make query")
        val query = "(SELECT MOD(MICROSECOND(UPDATE_TS), 10) as PART, TMP.* FROM MKTODS.MCT_COMPANY AS TMP)"

        val start = System.currentTimeMillis;
        println("==>> Before Fetching [" + dbRecordsLimit + "] records from the database ... epoc=" + start)
        
        println("Root Dir" + SparkFiles.getRootDirectory())
        // The truststore property is appended straight onto the configured URL, so that URL must
        // end where a new property can follow. Spark splits -1..3238872 into ten strides of about
        // 323887; rows outside the bounds still land in the first or last partition.
        val rows = spark.read
            .format("jdbc")
            .option("encoding", "UTF-8")
            .option("url", conf.get("spark.DB_URL") + "sslTrustStoreLocation=" + SparkFiles.getRootDirectory() + "/ibm-truststore.jks;")
            .option("driver", conf.get("spark.DB_DRIVER"))
            .option("dbtable", dbtable)
            .option("user", conf.get("spark.DB_USER"))
            .option("password", conf.get("spark.DB_PASSWORD"))
            .option("numPartitions", 10)
            .option("partitionColumn", "COMPANY_KEY")
            .option("lowerBound", -1)
            .option("upperBound", 3238872)
            .option("fetchSize", 20000)
            .load()
        
        
        // DataFrame reads are lazy, so the data itself is fetched during the write below, not
        // here.
        println("==>> Number of partitions: %d".format(rows.rdd.getNumPartitions))
        println("==>> Partitioner: " + rows.rdd.partitioner)
        println("==>> After Fetching [" + dbRecordsLimit + "] records from the database ... epoc=" + System.currentTimeMillis + ", total: " + (System.currentTimeMillis - start)/1000  + "s")

        var path = ""
        // Any OUTPUT_TYPE other than "local" selects Cloud Object Storage.
        if("local".equals(conf.get("spark.OUTPUT_TYPE"))){
            path = "/app/data/" + conf.get("spark.OUTPUT_FILENAME")
        }else {
            // The "service" part of the host must match the name used in the fs.cos.service.* keys
            // set below.
            path = "cos://" + conf.get("spark.COS_BUCKET") + ".service/" + conf.get("spark.OUTPUT_FILENAME")
            sc.hadoopConfiguration.set("fs.stocator.scheme.list", "cos")
            sc.hadoopConfiguration.set("fs.cos.impl", "com.ibm.stocator.fs.ObjectStoreFileSystem")
            sc.hadoopConfiguration.set("fs.stocator.cos.impl", "com.ibm.stocator.fs.cos.COSAPIClient")
            sc.hadoopConfiguration.set("fs.stocator.cos.scheme", "cos")
            sc.hadoopConfiguration.set("fs.cos.service.iam.api.key", conf.get("spark.COS_API_KEY"))
            sc.hadoopConfiguration.set("fs.cos.service.iam.service.id", conf.get("spark.COS_SERVICE_ID"))
            sc.hadoopConfiguration.set("fs.cos.service.endpoint", conf.get("spark.COS_ENDPOINT"))
        }

        println("==>> Before pushing data to COS ... epoc=" + System.currentTimeMillis + ", total: " + (System.currentTimeMillis - start)/1000  + "s")
        // Overwrite replaces any existing output, and any format other than parquet or csv is
        // written as JSON.
        conf.get("spark.OUTPUT_FORMAT") match {
            case "parquet" => rows.write.mode(SaveMode.Overwrite).parquet(path)
            case "csv" => rows.write.mode(SaveMode.Overwrite).csv(path)
            case _ => rows.write.mode(SaveMode.Overwrite).json(path)
        }

        println("==>> After pushing data to COS ... epoc=" + System.currentTimeMillis + ", total: " + (System.currentTimeMillis - start)/1000  + "s")
        println("... DONE .... " + new Date().toString)
    }
}
