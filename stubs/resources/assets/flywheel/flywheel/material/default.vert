// Stand-in: a blank placeholder for Flywheel's standard material vertex shader, only found and read here.
