// Stand-in for Glide 3's DiskCacheStrategy, a library no registry here serves (nothing is cached).
package com.bumptech.glide.load.engine;

public enum DiskCacheStrategy { ALL, NONE }
