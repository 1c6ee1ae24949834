// Stand-in for the host music app: marks an interface that holds ConfigKey constants.
package com.zaltatro.common.config;

public interface ConfigKeys {
}
