/*
 * Stand-ins for the Ginkgo adapter's other channels (see UsbDriver): GinkgoDriver builds them and
 * the app calls none of them.
 */
package com.ixvonor.Ginkgo;

class Control {
    final UsbDriver driver;

    Control(UsbDriver driver) {
        this.driver = driver;
    }
}

class ControlADC extends Control {
    ControlADC(UsbDriver driver) {
        super(driver);
    }
}

class ControlCNT extends Control {
    ControlCNT(UsbDriver driver) {
        super(driver);
    }
}

class ControlDAC extends Control {
    ControlDAC(UsbDriver driver) {
        super(driver);
    }
}

class ControlGPIO extends Control {
    ControlGPIO(UsbDriver driver) {
        super(driver);
    }
}

class ControlI2C extends Control {
    ControlI2C(UsbDriver driver) {
        super(driver);
    }
}

class ControlPMBus extends Control {
    ControlPMBus(UsbDriver driver) {
        super(driver);
    }
}

class ControlSMBus extends Control {
    ControlSMBus(UsbDriver driver) {
        super(driver);
    }
}

class ControlPWM extends Control {
    ControlPWM(UsbDriver driver) {
        super(driver);
    }
}

class ControlSPI extends Control {
    ControlSPI(UsbDriver driver) {
        super(driver);
    }
}

class ControlUART extends Control {
    ControlUART(UsbDriver driver) {
        super(driver);
    }
}

class ControlDigRF extends Control {
    ControlDigRF(UsbDriver driver) {
        super(driver);
    }
}
