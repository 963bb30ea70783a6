/*
 * A list of DcmValue entries that the writer maps onto a target tag and its sibling tags by
 * position. The constructor and the add overload wrap raw value data into a DcmValue.
 */
package com.dalvelia.arc.handler.xdskos.dcm.values;

import java.util.ArrayList;

import org.dcm4che3.data.SpecificCharacterSet;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmValueContainer extends ArrayList<DcmValue>{

  protected static final Logger LOG = LoggerFactory.getLogger(DcmValueContainer.class);


  private static final long serialVersionUID = -5331994533471671611L;
    
    public DcmValueContainer() {
    }
    
    public DcmValueContainer(Object value, VR vr, int tag, boolean bigEndian, SpecificCharacterSet cs) {
      add(value, vr, tag, bigEndian, cs);
    }
    
    /**
     * Appends at the end, which decides the target tag this value is assigned to.
     */
    public void add(Object value, VR vr, int tag, boolean bigEndian, SpecificCharacterSet cs){
      add(new DcmValue(value, vr, tag, bigEndian, cs));
    }

}
