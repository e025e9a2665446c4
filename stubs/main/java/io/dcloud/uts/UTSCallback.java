// Stand-in for the uni-app x runtime's callback type, which no registry serves.
package io.dcloud.uts;

public abstract class UTSCallback {
}
