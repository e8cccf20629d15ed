// Stand-in: a blank placeholder for Flywheel's standard material fragment shader, only found and read here.
