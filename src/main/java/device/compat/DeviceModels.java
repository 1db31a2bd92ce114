/*
 * Declares an empty abstract hierarchy in which every model class extends DeviceModel and adds no
 * members; because they are nested in an interface, each class is implicitly public and static.
 */
package device.compat;

public interface DeviceModels {

    abstract class DeviceModel {
    }

    abstract class ModelB extends DeviceModel {
    }

    abstract class ModelC extends DeviceModel {
    }

    abstract class ModelD extends DeviceModel {
    }

        abstract class ModelE extends DeviceModel {
        }

        abstract class ModelF extends DeviceModel {
        }

        abstract class ModelG extends DeviceModel {
        }

        abstract class ModelH extends DeviceModel {
        }


}
