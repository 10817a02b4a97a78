/*
 * Unchecked exception whose getMessage returns the string given to the constructor.
 */
package utility;

public class MyException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	private String errMsg;
	
    @Override
    public String getMessage(){
    	return errMsg;
    }
    
    public MyException(String msg){
    	errMsg = msg;
    }
}
