package example;

public class Component1 implements Interface1, EventGroup1 {
	
	private Interface2 m_oInterface2;
	private EventGroup1 m_oEventGroup1;
	private int m_IntValue;
	private boolean m_Parameter1;

	public void setRrInterface2(Interface2 interface2) {
		m_oInterface2 = interface2;		
	}

	public void setParameter1(boolean value) {
		m_Parameter1 = value;		
		System.out.println("Parameter1 of 'Component1' has been set to " + m_Parameter1); //$NON-NLS-1$
	}

	public void setSrEventGroup1(EventGroup1 eventGroup1) {
		m_oEventGroup1 = eventGroup1;		
	}

	public void start() {
		//TODO Put the code that you want to be executed when the application is started.
	}

	public void stop() {
		//TODO Put the code that you want to be executed when the application is stopped.
	}

	public String sayHelloWorld() {
		return "Hello World"; //$NON-NLS-1$
	}

	/**
	 * 0 returns the boolean, 1 returns the double, and any other value returns null.
	 * setRrInterface2 must have been called first.
	 */
	public Object handleRequest(int requestType) {
		if (requestType == 0) {
			return m_oInterface2.getBooleanValue();
		} else if (requestType == 1) {
			return m_oInterface2.getDoubleValue();
		} else {
			return null;
		}
	}

	/**
	 * Stores the value and broadcasts it with the sender "Component1". setSrEventGroup1 must have
	 * been called first.
	 */
	public void submitIntValue(int intValue) {
		m_IntValue = intValue;
		m_oEventGroup1.intValueChanged(m_IntValue, "Component1"); //$NON-NLS-1$		
	}

	public void intValueChanged(int newIntValue, String sender) {
		System.out.println("Int value of '" + sender + "' has changed to " + newIntValue); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

}
