/*
 * Supplies fixed boolean and double values through Interface2 and prints any int-change events it
 * receives. On start it reports its own int values to the event group set by setSrEventGroup1,
 * which must be set before start is called.
 */
package example;

public class Component2 implements Interface2, EventGroup1 {

	private EventGroup1 m_oEventGroup1;
	private double m_DoubleValue = 0.19;
	private boolean m_BooleanValue = true;
	private int m_IntValue;

	public void setSrEventGroup1(EventGroup1 eventGroup1) {
		m_oEventGroup1 = eventGroup1;
	}

	public void start() {
		changeIntValue();
	}

	public void stop() {
		// TODO Put the code that you want to be executed when the application
		// is stopped.
	}
	
	/**
	 * A background thread sends 10, 11 and 12 one second apart and then ends; if a sleep is
	 * interrupted, the thread still goes on to the next value.
	 */
	private void changeIntValue() {
		new Thread(new Runnable() {			
			@Override
			public void run() {
				m_IntValue = 10;
				
				while (m_IntValue <= 12) {			
					try {
						m_oEventGroup1.intValueChanged(m_IntValue, "Component2");
						Thread.sleep(1000);
					} catch (InterruptedException e) {						
						//Ignore
					}
					
					m_IntValue++;
				}			
			}
		}).start();		
	}


	public double getDoubleValue() {
		return m_DoubleValue;
	}


	public boolean getBooleanValue() {
		return m_BooleanValue;
	}

	public void intValueChanged(int newIntValue, String sender) {
		System.out.println("Int value of '" + sender + "' has changed to " + newIntValue); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$		
	}

}
