// Stands in for Cling 2.0 (org.fourthline.cling): a small replacement written for this project.
package org.fourthline.cling.model.meta;

public class ModelDetails {
    private final String modelName;
    private final String modelNumber;

    public ModelDetails(String modelName, String modelNumber) {
        this.modelName = modelName;
        this.modelNumber = modelNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }
}
