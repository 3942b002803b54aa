package com.peltevex.hamsphere;

/**
 * Fixed ring of QUEUE_SIZE reusable Command slots; equal read and write indices mean the queue is
 * empty, so it holds QUEUE_SIZE-1 commands and a command added to a full ring is dropped.
 */
public class InputHandler {
	static final int QUEUE_SIZE = 10;
	Command[] queue = new Command[QUEUE_SIZE];
	private int inPtr=0;
	private int outPtr=0;
	protected Receiver rx;
	protected Transmitter tx;
  
  public InputHandler() {
	// Slots are created once so addCommand can fill them in place without allocating.
	for (int i=0; i<QUEUE_SIZE; i++)
		queue[i]=new Command("","","");  
  }

  public void setTx(Transmitter transmitter) { this.tx=transmitter; }
  
  public void setRx(Receiver receiver) { this.rx=receiver; }
  
  public Transmitter getTx() { return this.tx; }
  
  public Receiver getRx() { return this.rx; }
  
  /**
   * Returns the slot object itself, so a later addCommand that reuses that slot changes what the
   * caller holds.
   */
  public Command getNextCommand() throws CommandException
  {
	  Command ret = null;
	  if (outPtr != inPtr) {
		  ret=queue[outPtr];
		  outPtr++;
		  if (outPtr>=QUEUE_SIZE)
			  outPtr=0;
	  }
	  else
		  throw new CommandException("No command available");
	  return ret;
	    
  }
  
  public void addCommand(String cmd,String value)
  {
	  addCommand(cmd,value,"");
  }

  public void addCommand(String cmd,String value,String error)
  {
	  if ((inPtr+1)%QUEUE_SIZE==outPtr) return;
	  queue[inPtr].setCmd(cmd);
	  queue[inPtr].setValue(value);
	  queue[inPtr].setError(error);
	  inPtr++;
	  if (inPtr>=QUEUE_SIZE)
		  inPtr=0;
  }
}
