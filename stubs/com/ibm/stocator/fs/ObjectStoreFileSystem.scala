/** Stand-in for the object-store file system that fs.cos.impl names: keeps the objects of
 * cos://BUCKET.service/ as files in the folder <fs.cos.service.endpoint>/BUCKET.
 * The IAM key and service id belong to a sign-in service and are not checked.
 **/

package com.ibm.stocator.fs

import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.viewfs.ViewFileSystem

class ObjectStoreFileSystem extends ViewFileSystem {
    override def getScheme: String = "cos"

    override def initialize(uri: URI, conf: Configuration): Unit = {
        val bucket = uri.getAuthority.stripSuffix(".service")
        conf.set("fs.viewfs.mounttable." + uri.getAuthority + ".linkFallback",
            conf.get("fs.cos.service.endpoint") + "/" + bucket)
        super.initialize(uri, conf)
    }
}
