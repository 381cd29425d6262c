/*
 * Holds one error as a numeric id, a message and a recommendation text. BowflexErrorHandler fills
 * all three through the three-argument constructor. The empty constructor and setters let callers
 * build one field by field, with unset texts left null and the id 0.
 */
package nautilus.com.bowflexconnectapi.errorhandling;

public class BowflexError {

    private int errorId;
    private String errorMessage;
    private String errorRecommendation;

    public BowflexError(){}

    public BowflexError(int errorId, String errorMessage, String errorRecommendation){
        this.errorId = errorId;
        this.errorMessage = errorMessage;
        this.errorRecommendation = errorRecommendation;
    }

    public int getErrorId() {
        return errorId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorRecommendation() {
        return errorRecommendation;
    }

    public void setErrorId(int errorId) {
        this.errorId = errorId;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrorRecommendation(String errorRecommendation) {
        this.errorRecommendation = errorRecommendation;
    }
}
