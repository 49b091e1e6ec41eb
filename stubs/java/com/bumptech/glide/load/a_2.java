// Stand-in for Glide's DataSource under the short name the app's listeners receive; mirrors the real constants.
package com.bumptech.glide.load;

public enum a_2 {
    LOCAL, REMOTE, DATA_DISK_CACHE, RESOURCE_DISK_CACHE, MEMORY_CACHE
}
