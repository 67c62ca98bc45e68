package com.biz.dataManagement;

import java.io.Serializable;

/**
 * A child row of a LayoutItem form field.
 */
public class BaseRecord implements Serializable {


}
