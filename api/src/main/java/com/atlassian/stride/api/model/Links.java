/*
 * Names a mutable String-to-String map type whose behaviour all comes from HashMap.
 */
package com.atlassian.stride.api.model;

import java.util.HashMap;

public class Links extends HashMap<String, String> {}
