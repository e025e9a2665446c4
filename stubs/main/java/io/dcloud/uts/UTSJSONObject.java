// Stand-in for the uni-app x runtime's JSON object type, which no registry serves.
package io.dcloud.uts;

public class UTSJSONObject {
}
