package com.brinoza.node.launcher

import java.io.File

/** The paths that define where an installation lives and what runs it. */
class Install(val appJar: File, val dataDir: File, val java: File?)
